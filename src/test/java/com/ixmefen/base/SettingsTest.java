/*
 * Robolectric tests of the settings page and the options menu shared by every page, of emptying
 * the cache, feedback, the version check and upgrade, and of saving the server's API URL set.
 * Before the class runs, the stub server's version file holds a newer version, so every launch
 * shows an upgrade dialog; most tests use launchDecliningUpgrade to dismiss it. The process state
 * that outlives a test is put back by the helpers: launch ends the pages of earlier tests, and
 * mount recreates the storage folders. PushTest also calls mount and launch.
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
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixmefen.api.URLBuilder;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.app.VersionInfo;
import com.ixmefen.stubs.server.StubServer;
import com.ixmefen.user.User;
import com.ixmefen.utility.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J2 options menu, J31 empty cache, J32 feedback, J33 version check and upgrade, J35 API URL set. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Runs after every test, so that work the test started is settled before the next test begins.
	 */
	@After
	public void settle() {
		Jobs.settle();
	}

	/** The server's version file holds a newer version before each test's application is created. */
	@BeforeClass
	public static void newerVersion() {
		StubServer.start().setVersion(2, "2.0");
	}

	@AfterClass
	public static void sameVersion() {
		// Puts the version back to 1 after the class, so other test classes do not meet the
		// upgrade dialog.
		StubServer.start().setVersion(1, "1.0");
	}

	@Test
	public void versionCheckAtStartOffersUpgradeWhichDownloadsAndInstalls() throws Exception {
		Activity home = launch();
		mount();
		// The newer version from newerVersion() makes the check at start show this dialog.
		AlertDialog dialog = upgradeDialog();
		assertEquals(home.getString(R.string.install_upgrade_title_format, "2.0"), shadowOf(dialog).getTitle().toString());
		// The dialog's context may be wrapped, so it is unwrapped to show that the dialog belongs
		// to the home page on top.
		assertEquals(home, activityOf(dialog.getContext()));
		Button upgrade = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("OK, upgrade", upgrade.getText().toString());
		assertEquals("Don't upgrade", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		upgrade.performClick();
		// Runs the click handler, which shows the progress dialog read next.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The install activity is started only after the download has ended, so its appearance
		// marks the end of the download.
		Jobs.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		File apk = new File(Global.PrivateStorge.GetNewVersionTempPath());
		// Both max and progress equal the downloaded file's length, so the bar ends full.
		assertEquals(apk.length(), progress.getMax());
		assertEquals(apk.length(), progress.getProgress());
		assertFalse(progress.isShowing());
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent points at the downloaded file and carries the package-archive MIME
		// type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void upgradeWithOtherMD5ToastsFailure() throws Exception {
		Activity home = launchDecliningUpgrade();
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(BaseApplication.UPGRADE_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// declined: no new check for a day
		assertTrue(prefs.getLong(BaseApplication.LAST_CHECK_VERSION_TIME, 0) > System.currentTimeMillis() - 60000);
		mount();
		// the stored version info, used when the server answers 304: the same apk with another md5
		VersionInfo info = new VersionInfo("Fri, 01 Jan 2100 00:00:00 GMT", new JSONObject().put("version_code", 2)
				.put("version_name", "2.1").put("md5", "00000000000000000000000000000000").put("description", "")
				.put("coercive_versions", new JSONArray()).put("apk_uri", "http://download.example/emulebase/upgrade.apk"));
		// Saving the info with a future last-modified time lets the version check use it when the
		// server answers 304.
		info.save(prefs);
		// Runs the check directly, because the decline above has already set the check time for
		// the day.
		BaseApplication.doCheckVersion(app);
		// Waits for the dialog for the stored version, 2.1, not the start-up dialog.
		Jobs.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("2.1"));
		// Clears earlier toasts, so the toast waited for next is the upgrade's.
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(home.getString(R.string.upgrade_fail), ShadowToast.getTextOfLatestToast());
		// The apk was downloaded, so the failure comes from the md5 check and not from the
		// download.
		assertTrue(new File(Global.PrivateStorge.GetNewVersionTempPath()).length() > 0);
		// No install activity is started when the md5 does not match.
		assertNull(shadowOf(home).peekNextStartedActivity());
	}

	@Test
	public void menuSignInFeedbackAndExitFinishingEveryPage() throws Exception {
		Activity home = launchDecliningUpgrade();
		// Signs out a user left active by another test, so the menu shows the sign-in title.
		if (User.getInstance().isActive()) {
			User.getInstance().doSignOut();
		}
		Activity settings = settings(home);
		Menu menu = menu(settings);
		assertEquals(settings.getString(R.string.sign_in), menu.findItem(ActivityManager.Activity.MenuID.SIGN_IN_OUT).getTitle());
		assertEquals(settings.getString(R.string.advice_feedback), menu.findItem(ActivityManager.Activity.MenuID.ADVICE_FEEDBACK).getTitle());
		assertEquals(settings.getString(R.string.exit), menu.findItem(ActivityManager.Activity.MenuID.EXIT).getTitle());

		// The sign-in menu item opens SignActivity on top of the settings page.
		menu.performIdentifierAction(ActivityManager.Activity.MenuID.SIGN_IN_OUT, 0);
		Activity sign = Jobs.next(settings);
		assertTrue(sign instanceof SignActivity);
		((EditText) sign.findViewById(R.id.account)).setText("tester");
		((EditText) sign.findViewById(R.id.password)).setText("secret123");
		sign.findViewById(R.id.right).performClick();
		Jobs.waitFor(() -> User.getInstance().isActive());
		// The menu is prepared again, so its title reflects the new sign-in state.
		menu = menu(settings);
		assertEquals(settings.getString(R.string.exit_account), menu.findItem(ActivityManager.Activity.MenuID.SIGN_IN_OUT).getTitle());

		ShadowLog.clear();
		menu.performIdentifierAction(ActivityManager.Activity.MenuID.ADVICE_FEEDBACK, 0);
		// Opening feedback writes exactly one log line under the feedback service's tag, which is
		// all this test can observe of it.
		assertEquals(1, ShadowLog.getLogsForTag("UMFeedbackService").size());

		menu.performIdentifierAction(ActivityManager.Activity.MenuID.EXIT, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.ensure_exit_emulebase) + "\uff1f", shadowOf(confirm).getMessage().toString());
		// The negative button closes the dialog and leaves every page running.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(settings.isFinishing());
		menu.performIdentifierAction(ActivityManager.Activity.MenuID.EXIT, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button finishes every page on the app's list, the home page as well as
		// settings.
		assertTrue(settings.isFinishing());
		assertTrue(home.isFinishing());
		// The user who signed in above is signed out again for the tests that follow.
		User.getInstance().doSignOut();
	}

	@Test
	public void emptyCacheDeletesCachedFilesWithProgress() throws Exception {
		// Mounts storage first, so that the cache folders exist before files are created in them.
		mount();
		Activity settings = settings(launchDecliningUpgrade());
		File image = new File(Global.PrivateStorge.GetImageCachePath(), "cached-image");
		File json = new File(Global.PrivateStorge.GetJsonCachePath(), "cached-json");
		// createNewFile returns true only if the file did not exist before, so the test starts
		// with new cache files.
		assertTrue(image.createNewFile());
		assertTrue(json.createNewFile());
		ShadowToast.reset();
		settings.findViewById(R.id.empty_cache).performClick();
		// The progress dialog is shown as soon as the button is tapped, before any file has been
		// deleted.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Jobs.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(settings.getString(R.string.clear_complete), ShadowToast.getTextOfLatestToast());
		assertFalse(image.exists());
		assertFalse(json.exists());
		// At least the two files created above count toward the maximum, and the progress reaches
		// it when the work is done.
		assertTrue(progress.getMax() >= 2);
		assertEquals(progress.getMax(), progress.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void feedbackButtonOpensFeedback() throws Exception {
		Activity settings = settings(launchDecliningUpgrade());
		ShadowLog.clear();
		// The settings page's advise button opens the same feedback as the menu item.
		settings.findViewById(R.id.advise).performClick();
		assertEquals(1, ShadowLog.getLogsForTag("UMFeedbackService").size());
	}

	@Test
	public void homeStartSavesTheServersApiUrlSet() throws Exception {
		mount();
		File saved = new File(Global.PrivateStorge.GetAPIURLSetPath());
		// The file must not exist yet, so that its appearance below proves the launch wrote it.
		assertFalse(saved.exists());
		launchDecliningUpgrade();
		// read() gives null until a whole URLSet can be read, so the wait also rides out a file
		// that is still being written.
		Jobs.waitFor(() -> read(saved) != null);
		URLBuilder.URLSet set = read(saved);
		assertNotNull(set.m_lastModified);
		// The saved set's getter returns the same top-10 format as the built-in URLS table.
		assertEquals(URLBuilder.URLSet.URLS[URLBuilder.URLSet.URL.TOP_10_URL_FORMAT], set.getTOP_10_URL_FORMAT());
	}

	private static URLBuilder.URLSet read(File file) {
		// Deserialises the URLSet written by the app; try-with-resources closes the stream on
		// every path.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (URLBuilder.URLSet) in.readObject();
		}
		catch (Exception e) {
			// A missing file, a partial write or a wrong class all give null, so callers poll
			// instead of failing.
			return null;
		}
	}

	/** The host's external storage, mounted: its state and the broadcast the app watches. */
	static void mount() {
		Application app = RuntimeEnvironment.getApplication();
		// The state is set before the broadcast, so the receiver sees storage as mounted when it
		// runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		// Runs the media-mounted receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// the app creates its folders on the first mount of its process; here the process outlives a test
		Global.PrivateStorge.CreateDirs();
	}

	/** The version dialog at start, shown on the top page. */
	private static AlertDialog upgradeDialog() {
		// Polls because the dialog is shown only after the version check has answered.
		Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Launches the app. Pages of earlier tests stay on the app's page list (Robolectric never destroys them), so
	 * they are ended first, as the exit menu does: the top page the app uses is then this test's.
	 */
	static Activity launch() throws Exception {
		// Ends every page that earlier tests left, just as the exit menu does.
		ActivityManager.getInstance().doExit();
		return Jobs.launch();
	}

	private static Activity launchDecliningUpgrade() throws Exception {
		Activity home = launch();
		// Declines with the negative button; the idle that follows runs its handler, which records
		// the check time checked in upgradeWithOtherMD5ToastsFailure.
		upgradeDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private static Context activityOf(Context c) {
		// Unwraps ContextWrapper layers until an Activity is reached or there is nothing left to
		// unwrap; a context that is neither comes back as it is.
		while (!(c instanceof Activity) && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c;
	}

	private static Activity settings(Activity home) {
		// Finds the settings entry in the home page's catalog list by its text, and returns the
		// page it opens.
		AccountTest.button(home.findViewById(R.id.catalog_list), home.getString(R.string.setting)).performClick();
		return Jobs.next(home);
	}

	/** The options menu as the menu key opens it, prepared for showing. */
	private static Menu menu(Activity page) {
		page.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(page).getOptionsMenu();
		// onPrepareOptionsMenu is called explicitly, so the titles follow the current sign-in
		// state, as the check after sign-in needs.
		page.onPrepareOptionsMenu(menu);
		return menu;
	}
}
