/*
 * Robolectric tests that play the push service's side of C2DM by sending its broadcasts to the
 * app, then check what the app does in return: the service intents it starts, the registration id
 * and member id it keeps in the C2DM shared preferences, the notifications it posts and the pages
 * that links open. The helpers at the end build the REGISTRATION and RECEIVE intents, sign in
 * through the real pages, and run the main looper. Binding is followed through MEMBER_ID. The
 * tests wait for 1 after signing in as tester and for -1 after signing out, and they sign out
 * again where they signed in. The Robolectric process and the User singleton outlive each test.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.ixmefen.api.SearchParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;
import com.ixmefen.utility.Global;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J34 push registration and device binding, J36 pushed message, J37 deep links. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Runs after every test, so that work a test started is settled by Jobs before the next test
	 * begins.
	 */
	@After
	public void settle() {
		Jobs.settle();
	}

	/**
	 * The action prefix shared by the push intents; the tests append REGISTER, UNREGISTER,
	 * REGISTRATION or RECEIVE.
	 */
	private static final String C2DM = "com.google.android.c2dm.intent.";

	@Test
	public void registrationIsStoredAndBoundWhileSignedInThenUnboundAtSignOut() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// at start, with no id kept, the app unregisters; the answer makes it register
		Intent unregister = shadowOf(app).getNextStartedService();
		assertEquals(C2DM + "UNREGISTER", unregister.getAction());
		assertEquals("com.google.android.gsf", unregister.getPackage());
		// The push service gets the calling app through this PendingIntent extra.
		assertTrue(unregister.getParcelableExtra("app") instanceof PendingIntent);
		// Storage is mounted before any id arrives, so the app can write the registration id to
		// the file that is checked below.
		SettingsTest.mount();
		Activity home = signedOutHome();
		// An answer that carries "unregistered" reports that the unregister has finished; the app
		// replies with the REGISTER service intent read next.
		app.sendBroadcast(registration().putExtra("unregistered", app.getPackageName()));
		// Runs the queued main-looper work, so the receiver has acted before the next started
		// service is read.
		idle();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(C2DM + "REGISTER", register.getAction());
		assertTrue(register.getStringExtra("sender").length() > 0);

		signIn(home, "tester", "secret123");
		SharedPreferences prefs = app.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The user is signed in but no id has arrived yet, so nothing is bound and the default of
		// -1 comes back.
		assertEquals(-1, prefs.getInt(BaseApplication.MEMBER_ID, -1));
		// nanoTime makes the id unique, so a value left in the preferences by another test cannot
		// satisfy the asserts below.
		String id = "reg-" + System.nanoTime();
		app.sendBroadcast(registration().putExtra("registration_id", id));
		// The bind is asynchronous; waitFor polls until member 1, the tester, is recorded as
		// bound.
		Jobs.waitFor(() -> prefs.getInt(BaseApplication.MEMBER_ID, -1) == 1);
		assertEquals(id, prefs.getString(BaseApplication.REGISTRATION_ID, ""));
		// Besides the preferences, the id is also written as text to a file in the app's private
		// storage.
		assertEquals(id, Global.PrivateStorge.File2String(new File(Global.PrivateStorge.GetRegistrationIDPath())));
		// a new id while bound: the old one is let go, the new one bound
		String next = id + "-2";
		app.sendBroadcast(registration().putExtra("registration_id", next));
		idle();
		assertEquals(next, prefs.getString(BaseApplication.REGISTRATION_ID, ""));
		// After the old id is released and the new one is bound, the device is again recorded as
		// bound to member 1.
		Jobs.waitFor(() -> prefs.getInt(BaseApplication.MEMBER_ID, -1) == 1);

		shadowOf(home).clickMenuItem(ActivityManager.Activity.MenuID.SIGN_IN_OUT);
		// Confirming the sign-out dialog starts the unbind, which resets MEMBER_ID to -1
		// asynchronously.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.waitFor(() -> prefs.getInt(BaseApplication.MEMBER_ID, -1) == -1);
	}

	/** J34: a sign-out while the bind is pending cancels it; the next sign-in binds the device again. */
	@Test
	public void signInAfterSignOutDuringBindBindsAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingsTest.mount();
		signedOutHome();
		// A kept registration id gives the sign-ins below something to bind.
		app.sendBroadcast(registration().putExtra("registration_id", "reg-" + System.nanoTime()));
		idle();
		// the device is still bound to member 2, whose unbind at an earlier sign-out never reached the server
		SharedPreferences prefs = app.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
		prefs.edit().putInt(BaseApplication.MEMBER_ID, 2).commit();
		signInOnSignPage();
		// on a slow network the bind that the sign-in starts is still pending at the sign-out
		CountDownLatch slow = Jobs.holdTasks();
		// The sign-out must come after the sign-in has finished, or there would be no bind pending
		// to cancel.
		Jobs.waitFor(() -> User.getInstance().isActive());
		User.getInstance().doSignOut();
		slow.countDown();

		signInOnSignPage();
		// The second sign-in must start its own bind and record member 1, replacing the 2 written
		// above.
		Jobs.waitFor(() -> prefs.getInt(BaseApplication.MEMBER_ID, -1) == 1);
		User.getInstance().doSignOut();
		// Ends unbound, so the next test starts with MEMBER_ID at -1.
		Jobs.waitFor(() -> prefs.getInt(BaseApplication.MEMBER_ID, -1) == -1);
	}

	@Test
	public void pushedMessageForAnyoneOrTheMemberOpensItsLink() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Starts signed out, so a message addressed to a member should be dropped.
		Activity home = signedOutHome();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message for member 1 while no one is signed in posts nothing, as the size check shows.
		app.sendBroadcast(message("1", "For member 1", "ixmefen://entry/101/x"));
		idle();
		assertEquals(0, shadowOf(nm).size());
		// Member "0" addresses everyone, so this message is shown even while signed out.
		app.sendBroadcast(message("0", "New comments", "ixmefen://comment/list/101/Title"));
		idle();
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("New comments", shadowOf(n).getContentText().toString());
		// Sending the notification's PendingIntent records the started activity on the shadow
		// application, where it is read next.
		n.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(UrlSchemeActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(Uri.parse("ixmefen://comment/list/101/Title"), tapped.getData());
		// Jobs.start runs the link activity with the tapped intent, and Jobs.next returns the page
		// that activity started.
		Activity link = Jobs.start(UrlSchemeActivity.class, tapped);
		assertEquals(CommentListActivity.class, Jobs.next(link).getClass());

		signIn(home, "tester", "secret123");
		// Signed in as member 1: the message for member 2 is dropped and the one for member 1 is
		// shown, so the count goes from 1 to 2.
		app.sendBroadcast(message("2", "For member 2", "ixmefen://entry/101/x"));
		app.sendBroadcast(message("1", "For member 1", "ixmefen://entry/101/x"));
		idle();
		assertEquals(2, shadowOf(nm).size());
		// Signs out, so a later test does not inherit an active user.
		User.getInstance().doSignOut();
	}

	@Test
	public void deepLinksOpenTheirPages() throws Exception {
		Jobs.server();
		// Signs out any user left active by another test, so no stale session is used.
		signOut();
		// Each row pairs a link with the page it must end on.
		Object[][] links = {
				{ "ixmefen://entry/101/Title", EntryActivity.class },
				{ "ixmefen://entry/playlinks/101/Title", PlayActivity.class },
				{ "ixmefen://entry/images/101/Title", ImagesActivity.class },
				{ "ixmefen://entry/videos/101/Title", VideoGridActivity.class },
				{ "ixmefen://search/keyword", ResourceListActivity.class },
				{ "ixmefen://comment/list/101/Title", CommentListActivity.class } };
		for (Object[] link : links) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse((String) link[0]));
			// Resolving through the package manager also checks that the manifest routes each form
			// of link to a handling activity.
			String cls = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
			Activity scheme = Jobs.start(Class.forName(cls).asSubclass(Activity.class), view);
			// The link activity only forwards: it finishes as soon as it has started the target
			// page.
			assertTrue(scheme.isFinishing());
			Activity page = Jobs.next(scheme);
			assertEquals(link[1], page.getClass());
			// Search links carry their keyword in a SearchParam; all the other forms carry the
			// entry id 101 and the title from the link's last segment.
			if (page instanceof ResourceListActivity) {
				assertEquals("keyword", ((SearchParam) page.getIntent().getSerializableExtra("searchParam")).m_keyword);
			} else {
				assertEquals(101, page.getIntent().getIntExtra("entryID", 0));
				assertTrue(page.getIntent().getStringExtra("titleText").endsWith("Title"));
			}
		}
		// a link of no known form opens nothing
		Activity scheme = Jobs.start(UrlSchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ixmefen://entry/x/101")));
		// Nothing was started, so getNextStartedActivity has no intent to return.
		assertNull(shadowOf(scheme).getNextStartedActivity());
	}

	private static Intent registration() {
		// The category is the app's package name, because the push service addresses its
		// broadcasts that way.
		return new Intent(C2DM + "REGISTRATION").addCategory(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static Intent message(String member, String alert, String uri) {
		// member_id is sent as a string, and "0" is the value the tests use for a message meant
		// for anyone.
		return new Intent(C2DM + "RECEIVE").addCategory(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("member_id", member).putExtra("alert", alert).putExtra("uri", uri);
	}

	private static Activity signedOutHome() throws Exception {
		// SettingsTest.launch first ends the pages that earlier tests left open, so the returned
		// page is the top page the app uses.
		Activity home = SettingsTest.launch();
		signOut();
		return home;
	}

	/** A user left signed in by another test has no session in this test's HTTP client. */
	private static void signOut() {
		if (User.getInstance().isActive()) {
			User.getInstance().doSignOut();
		}
	}

	/** Opens the sign-in page, as the sign-in buttons do, and signs in as tester there. */
	private static void signInOnSignPage() {
		// Returns without waiting; callers wait for User.isActive themselves, and the held-tasks
		// test depends on that.
		Activity sign = Jobs.start(SignActivity.class, new Intent(RuntimeEnvironment.getApplication(), SignActivity.class)
				.putExtra("titleText", "Sign in").putExtra("backText", "Back"));
		((EditText) sign.findViewById(R.id.account)).setText("tester");
		((EditText) sign.findViewById(R.id.password)).setText("secret123");
		sign.findViewById(R.id.right).performClick();
	}

	/** Signs in through the home page's sign-in button. */
	private static void signIn(Activity home, String name, String password) {
		// Finds the sign-in entry in the home page's catalog list by its text and taps it.
		AccountTest.button(home.findViewById(R.id.catalog_list), home.getString(R.string.sign_in)).performClick();
		Activity sign = Jobs.next(home);
		((EditText) sign.findViewById(R.id.account)).setText(name);
		((EditText) sign.findViewById(R.id.password)).setText(password);
		sign.findViewById(R.id.right).performClick();
		// Sign-in finishes asynchronously; callers rely on the user being active once this
		// returns.
		Jobs.waitFor(() -> User.getInstance().isActive());
	}

	private static void idle() {
		// Runs every main-looper task that is due now, without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
