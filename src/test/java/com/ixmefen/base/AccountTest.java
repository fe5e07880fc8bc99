/*
 * Drives sign-in, sign-out and registration through the app's real pages under Robolectric,
 * against the server replacement. The Jobs helper launches pages and waits for background work.
 * Static helpers open pages by clicking labelled buttons, fill and submit forms, record the
 * requests the shared HTTP client sends, and read toasts. User and the HTTP client are singletons
 * that outlive a test, so each test starts from signedOutHome or registerNew, and settle runs
 * after every test so that queued results do not leak into the next one.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;
import com.ixmefen.utility.Global;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J28 sign in, J29 sign out, J30 register, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@After
	public void settle() {
		// Lets queued background results finish before the next test reuses the same singletons.
		Jobs.settle();
	}

	static final String PASSWORD = "secret77";

	@Test
	public void registerChecksFieldsThenSignsIn() throws Exception {
		Activity home = signedOutHome();
		Activity register = register(signPage(home));
		String name = unique();
		List<String> sent = record();
		// field checks: nothing is sent
		submit(register, name, PASSWORD, PASSWORD + "x", name + "@example.com");
		// The field checks toast at once, so the latest toast is read without waiting.
		assertEquals(register.getString(R.string.warn_confirm_password), ShadowToast.getTextOfLatestToast());
		submit(register, name, PASSWORD, PASSWORD, "no-mail@");
		assertEquals(register.getString(R.string.warn_mailbox), ShadowToast.getTextOfLatestToast());
		// Invalid fields never reach the network: record saw no signup request.
		assertFalse(sent.contains("POST /signup"));
		// server errors, mapped through sign_up_error_code / sign_up_error_message
		String[] messages = register.getResources().getStringArray(R.array.sign_up_error_message);
		// An account name the server rejects maps to the third entry of sign_up_error_message.
		submit(register, "tester", PASSWORD, PASSWORD, name + "@example.com");
		assertEquals(register.getString(R.string.register_fail) + ": " + messages[2], toast());
		// A rejected e-mail maps to the first entry, and neither failure signs anybody in.
		submit(register, name, PASSWORD, PASSWORD, "tester@example.com");
		assertEquals(register.getString(R.string.register_fail) + ": " + messages[0], toast());
		assertFalse(User.getInstance().isActive());
		// success, then the automatic sign in
		submit(register, name, PASSWORD, PASSWORD, name + "@example.com");
		// After a successful registration the sign-in happens in the background, so the test polls
		// isActive.
		Jobs.waitFor(() -> User.getInstance().isActive());
		assertEquals(name, User.getInstance().getSignInName());
		assertTrue(register.isFinishing());
		// A signed-in home shows the my_wish button in its catalog list.
		assertNotNull(button(home.findViewById(R.id.catalog_list), home.getString(R.string.my_wish)));
	}

	@Test
	public void signInFromHomeSettingsAndMenuKeepsTheUser() throws Exception {
		String name = registerNew();
		// home page's sign-in button; a wrong password once
		Activity home = signedOutHome();
		Activity sign = signPage(home);
		// the last user's name is filled in from its file, which is not left open
		assertEquals(name, ((EditText) sign.findViewById(R.id.account)).getText().toString());
		// Both sides are compared as real paths: each /proc/self/fd entry is a symlink that
		// toRealPath resolves, so the last-user file matches only if a descriptor still points at
		// it.
		assertFalse(openFiles().contains(new File(Global.PrivateStorge.GetLastUserPath()).toPath().toRealPath()));
		signIn(sign, name, PASSWORD + "x");
		// A wrong password toasts the second sign_in_error_message entry, and the user stays
		// signed out.
		assertEquals(sign.getResources().getStringArray(R.array.sign_in_error_message)[1], toast());
		assertFalse(User.getInstance().isActive());
		signIn(sign, name, PASSWORD);
		Jobs.waitFor(() -> User.getInstance().isActive());
		assertEquals(name, User.getInstance().getSignInName());
		assertTrue(sign.isFinishing());
		assertNotNull(button(home.findViewById(R.id.catalog_list), home.getString(R.string.my_did)));
		assertNull(button(home.findViewById(R.id.catalog_list), home.getString(R.string.sign_in)));
		// kept: the cookie file, restored (as at the next start) into an empty shared store
		assertTrue(new File(Global.PrivateStorge.GetUserCookiePath()).exists());
		Global.GetHttpClient().init(RuntimeEnvironment.getApplication());
		// User's no-argument constructor is not public, so reflection builds a second User beside
		// the singleton, which starts from stored state as a fresh process would.
		Constructor<User> next = User.class.getDeclaredConstructor();
		next.setAccessible(true);
		User restored = next.newInstance();
		assertTrue(restored.isActive());
		assertEquals(name, restored.getSignInName());
		assertEquals("", CollectionTest.server(101).getString("status"));

		// the settings page
		User.getInstance().doSignOut();
		Activity settings = settings(Jobs.launch());
		TextView state = (TextView) settings.findViewById(R.id.signinView);
		assertEquals(settings.getString(R.string.sign_in), state.getText().toString());
		// Tapping the label on the settings page opens the sign-in page, which Jobs.next returns.
		state.performClick();
		signIn(Jobs.next(settings), name, PASSWORD);
		Jobs.waitFor(() -> User.getInstance().isActive());
		// Once signed in, the same label reads exit_account, a colon, two spaces and the name.
		assertEquals(settings.getString(R.string.exit_account) + ":  " + name, state.getText().toString());

		// the options menu
		User.getInstance().doSignOut();
		Activity page = Jobs.launch();
		// While signed out, the SIGN_IN_OUT menu item opens the sign-in page.
		shadowOf(page).clickMenuItem(ActivityManager.Activity.MenuID.SIGN_IN_OUT);
		signIn(Jobs.next(page), name, PASSWORD);
		Jobs.waitFor(() -> User.getInstance().isActive());
		assertEquals(name, User.getInstance().getSignInName());
	}

	@Test
	public void signOutFromMenuAndSettingsAfterConfirm() throws Exception {
		String name = registerNew();
		Activity home = Jobs.launch();
		// While signed in, the same menu item asks for confirmation before signing out.
		signOut(() -> shadowOf(home).clickMenuItem(ActivityManager.Activity.MenuID.SIGN_IN_OUT));
		assertNotNull(button(home.findViewById(R.id.catalog_list), home.getString(R.string.sign_in)));

		signIn(signPage(Jobs.launch()), name, PASSWORD);
		Jobs.waitFor(() -> User.getInstance().isActive());
		Activity settings = settings(Jobs.launch());
		TextView state = (TextView) settings.findViewById(R.id.signinView);
		// On the settings page, the signed-in label is the sign-out control.
		signOut(() -> state.performClick());
		assertEquals(settings.getString(R.string.sign_in), state.getText().toString());
	}

	/** Taps "sign out", confirms, and checks the user, the cookies and the request SignOut. */
	private static void signOut(Runnable tap) {
		List<String> sent = record();
		tap.run();
		// The user is still active after the tap: sign-out waits for the dialog's positive button.
		assertTrue(User.getInstance().isActive());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.waitFor(() -> !User.getInstance().isActive());
		assertTrue(Global.GetHttpClient().getCookieStore().getCookies().isEmpty());
		assertFalse(new File(Global.PrivateStorge.GetUserCookiePath()).exists());
		// The signout request may go out after local state is cleared, so the test waits for it
		// instead of asserting at once.
		Jobs.waitFor(() -> sent.contains("POST /signout"));
	}

	/** Registers a new account through the sign-in and register pages; it stays signed in. */
	static String registerNew() throws Exception {
		String name = unique();
		submit(register(signPage(signedOutHome())), name, PASSWORD, PASSWORD, name + "@example.com");
		Jobs.waitFor(() -> User.getInstance().isActive());
		return name;
	}

	/**
	 * A home page with nobody signed in. Storage is mounted as on a device (Robolectric starts with
	 * it removed); the app's statics outlive a test, its storage directory does not.
	 */
	static Activity signedOutHome() throws Exception {
		Activity home = Jobs.launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		// Polls until Load on the external storage path returns non-null, since the mount
		// broadcast may be handled later.
		Jobs.waitFor(() -> Global.PrivateStorge.Load(Environment.getExternalStorageDirectory().getPath()) != null);
		Global.PrivateStorge.CreateDirs();
		// User is a singleton, so an earlier test may have left someone signed in.
		if (User.getInstance().isActive()) {
			User.getInstance().doSignOut();
		}
		return home;
	}

	/** Requests the app sends from now on, as "METHOD path". */
	static List<String> record() {
		// The list is synchronized because the interceptor may add from background threads while
		// the test reads.
		List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		// Each call adds one more interceptor to the shared client and none is removed, so lists
		// from earlier calls keep growing.
		Global.GetHttpClient().GetDefaultHttpClient().addRequestInterceptor((request, context) ->
				sent.add(request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri().replaceFirst("^https?://[^/]+", "").replaceFirst("\\?.*", "")));
		return sent;
	}

	/** The files this process holds open. */
	static List<Path> openFiles() {
		List<Path> open = new ArrayList<Path>();
		// Reads the process's descriptor table, one symlink for each open descriptor.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				open.add(fd.toPath().toRealPath());
			} catch (IOException e) {
				// a socket or pipe, or closed meanwhile
			}
		}
		return open;
	}

	static String unique() {
		// The u is followed by nanoTime in base 36; for example, nanoTime 36 gives u10.
		return "u" + Long.toString(System.nanoTime(), 36);
	}

	static Activity signPage(Activity home) {
		// Clicks the sign-in button in the home catalog list and returns the page it started, as
		// Jobs.next gives it.
		button(home.findViewById(R.id.catalog_list), home.getString(R.string.sign_in)).performClick();
		return Jobs.next(home);
	}

	static Activity settings(Activity home) {
		button(home.findViewById(R.id.catalog_list), home.getString(R.string.setting)).performClick();
		return Jobs.next(home);
	}

	static Activity register(Activity sign) {
		sign.findViewById(R.id.register).performClick();
		return Jobs.next(sign);
	}

	static void signIn(Activity sign, String account, String password) {
		((EditText) sign.findViewById(R.id.account)).setText(account);
		((EditText) sign.findViewById(R.id.password)).setText(password);
		// results still queued (e.g. entry pages' collection loads, failing once signed out) show their toasts first
		Jobs.settle();
		// Toasts are cleared after settling, so toast() returns only a toast caused by this click.
		ShadowToast.reset();
		// R.id.right is the confirming button on both the sign-in and the register page.
		sign.findViewById(R.id.right).performClick();
	}

	static void submit(Activity register, String name, String password, String confirm, String email) {
		((EditText) register.findViewById(R.id.input_account)).setText(name);
		((EditText) register.findViewById(R.id.password)).setText(password);
		((EditText) register.findViewById(R.id.confirm_password)).setText(confirm);
		((EditText) register.findViewById(R.id.mailbox)).setText(email);
		Jobs.settle();
		ShadowToast.reset();
		register.findViewById(R.id.right).performClick();
	}

	/** The next toast shown. */
	static String toast() {
		// Waits because the server's answer arrives in a later task; this relies on the reset done
		// before the click.
		Jobs.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static Button button(View root, String text) {
		// Searches depth-first in child order and returns the first Button whose text equals the
		// label, shown or not, or null if there is none.
		if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
			return (Button) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
