/*
 * Exercises the media pages reached from an entry: play links grouped by platform, the video grid,
 * the image grid and gallery, saving a gallery image and digging one. Each flow starts from
 * EntryTest.openEntry and follows the intents the pages fire, comparing what is shown with the
 * server replacement's JSON. Played links and videos are checked through IOCache and then by
 * reopening the page from the same intent to see the row turn grey. openGallery holds the task
 * queue until each page is laid out. It can also rebuild the images page and gallery from a saved
 * Bundle with Global.s_transferImageInfos cleared, as a new process would find them. The dig test
 * depends on the User singleton's sign-in state and clears it on both ends.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixmefen.user.User;
import com.ixmefen.utility.Global;
import com.ixmefen.utility.IOCache;
import com.ixmefen.widget.ImageGalleryAdapter;
import com.ixmefen.widget.MultiTouchImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** J11 play links, J12 videos, J14 images and gallery, J15 save an image, J16 dig an image. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	@After
	public void settle() {
		Jobs.settle();
	}

	/** J11: platforms and their episodes (id 7, then id 7 with platform); an episode opens the web page and is saved as played. */
	@Test
	public void playLinks() throws Exception {
		// count=100000 asks for every link at once, so the platform list is complete.
		JSONObject all = EntryTest.server("/api/v1/base/entry/playlinks?entry_id=201&count=100000");
		Activity entry = EntryTest.openEntry(201);
		EntryTest.clickable(EntryTest.text(entry.findViewById(R.id.entry_panel), "Play")).performClick();
		// Peeked, not taken, so Jobs.next can still start this intent and the same intent can
		// reopen the play page later.
		Intent intent = shadowOf(entry).peekNextStartedActivity();
		Activity play = Jobs.next(entry);
		// Waits until the first platform's rows have arrived.
		Jobs.waitFor(() -> !Jobs.texts(play.findViewById(R.id.root), R.id.title).isEmpty());
		View panel = play.findViewById(R.id.play_panel);
		JSONArray platforms = all.getJSONArray("platform");
		for (int i = 0; i < platforms.length(); i++) {
			// Every platform title from the server must appear somewhere in the panel.
			assertTrue(EntryTest.text(panel, platforms.getJSONObject(i).getString("title")) != null);
		}
		// the first platform opens by itself; the second opens on a tap
		JSONObject second = platforms.getJSONObject(1);
		EntryTest.text(panel, second.getString("title")).performClick();
		List<String> titles = new ArrayList<String>();
		// The expected rows are each platform's link titles concatenated in platform order, each
		// list fetched separately.
		for (int i = 0; i < platforms.length(); i++) titles.addAll(titles(platforms.getJSONObject(i).getString("name")));
		// Waits only for the count, then compares contents and order.
		Jobs.waitFor(() -> Jobs.texts(panel, R.id.title).size() == titles.size());
		assertEquals(titles, Jobs.texts(panel, R.id.title));

		// The first link of the second platform is the row clicked below.
		JSONObject link = EntryTest.server("/api/v1/base/entry/playlinks?entry_id=201&count=100000&platform=" + second.getString("name"))
				.getJSONObject("playlinks").getJSONArray("results").getJSONObject(0);
		String uri = link.getString("uri"), title = link.getString("title");
		// the second platform's rows follow the first's
		int row = titles.size() - titles(second.getString("name")).size();
		// e.g. 5 rows in all with 2 from the second platform gives row 3, the second platform's
		// first link.
		EntryTest.clickable(rows(panel).get(row)).performClick();
		Activity browser = Jobs.next(play);
		assertEquals(WebBrowserActivity.class, browser.getClass());
		// The browser gets the link's uri through urlText.
		assertEquals(uri, browser.getIntent().getStringExtra("urlText"));
		// The played state is written in the background, so this loops until IOCache reports the
		// uri.
		Jobs.waitFor(() -> IOCache.isPlayed(uri));

		// shown grey when the play page opens again
		Activity again = Jobs.start(PlayActivity.class, intent);
		// Reopening from the peeked intent gives a fresh play page that reads the saved played
		// state.
		Jobs.waitFor(() -> !Jobs.texts(again.findViewById(R.id.root), R.id.title).isEmpty());
		EntryTest.text(again.findViewById(R.id.play_panel), second.getString("title")).performClick();
		Jobs.waitFor(() -> rows(again.findViewById(R.id.play_panel)).size() == titles.size());
		// Only the clicked row may use gray_dark.
		int grey = again.getResources().getColor(R.color.gray_dark);
		List<TextView> rows = rows(again.findViewById(R.id.play_panel));
		for (int i = 0; i < rows.size(); i++) {
			// The colour test must equal i == row exactly, so a second grey row fails as well as a
			// missing one.
			assertEquals(i == row, rows.get(i).getCurrentTextColor() == grey);
		}
	}

	/**
	 * Shown title TextViews under the panel, depth first, which is the same order as the expected
	 * titles.
	 */
	private static List<TextView> rows(View panel) {
		List<TextView> out = new ArrayList<TextView>();
		for (View v : EntryTest.shown(panel)) {
			if (v.getId() == R.id.title) out.add((TextView) v);
		}
		return out;
	}

	/**
	 * One platform's link titles for entry 201, in server order.
	 */
	private static List<String> titles(String platform) throws Exception {
		JSONArray links = EntryTest.server("/api/v1/base/entry/playlinks?entry_id=201&count=100000&platform=" + platform)
				.getJSONObject("playlinks").getJSONArray("results");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < links.length(); i++) out.add(links.getJSONObject(i).getString("title"));
		return out;
	}

	/** J12: the videos (id 8); a video opens the web page and is saved as played, grey after. */
	@Test
	public void videos() throws Exception {
		// All videos for entry 201, in server order.
		JSONArray videos = EntryTest.server("/api/v1/base/entry/videos?entry_id=201&count=100000").getJSONArray("results");
		Activity entry = EntryTest.openEntry(201);
		EntryTest.clickable(EntryTest.text(entry.findViewById(R.id.entry_panel), "Videos")).performClick();
		// Kept so the grid can be rebuilt from the same intent after the click.
		Intent intent = shadowOf(entry).peekNextStartedActivity();
		Activity grid = Jobs.next(entry);
		Jobs.waitFor(() -> !Jobs.texts(grid.findViewById(R.id.root), R.id.title).isEmpty());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < videos.length(); i++) names.add(videos.getJSONObject(i).getString("name"));
		// Any extra, missing or reordered shown title fails.
		assertEquals(names, Jobs.texts(grid.findViewById(R.id.root), R.id.title));

		// The second video is clicked, so the first can serve as the not-played comparison.
		JSONObject video = videos.getJSONObject(1);
		String uri = video.getString("uri");
		EntryTest.clickable(EntryTest.text(grid.findViewById(R.id.root), video.getString("name"))).performClick();
		Activity browser = Jobs.next(grid);
		assertEquals(WebBrowserActivity.class, browser.getClass());
		assertEquals(uri, browser.getIntent().getStringExtra("urlText"));
		// Loops until the background write of the played video shows in IOCache.
		Jobs.waitFor(() -> IOCache.isPlayedVideo(uri));

		Activity again = Jobs.start(VideoGridActivity.class, intent);
		Jobs.waitFor(() -> !Jobs.texts(again.findViewById(R.id.root), R.id.title).isEmpty());
		// The played video's name is grey on the rebuilt grid.
		assertEquals(again.getResources().getColor(R.color.gray_dark),
				((TextView) EntryTest.text(again.findViewById(R.id.root), video.getString("name"))).getCurrentTextColor());
		// The first, unplayed video must not be grey.
		assertFalse(again.getResources().getColor(R.color.gray_dark)
				== ((TextView) EntryTest.text(again.findViewById(R.id.root), names.get(0))).getCurrentTextColor());
	}

	/** J14: the image grid (id 5) opens the gallery: full image (id 6), "n/N", dig and comment counts. */
	@Test
	public void imagesAndGallery() throws Exception {
		JSONArray images = EntryTest.server("/api/v1/base/entry/images?entry_id=101&count=100000").getJSONArray("results");
		Activity gallery = openGallery(0);
		// The title shows the one-based position over the total: position 0 of 12 images reads
		// "1/12".
		assertEquals("1/" + images.length(), ((TextView) gallery.findViewById(R.id.center)).getText().toString());
		JSONObject image = images.getJSONObject(0);
		// count() turns zero into an empty label, so an image with no digs shows no number.
		assertEquals(count(image.getInt("digups")), ((TextView) gallery.findViewById(R.id.dig_up)).getText().toString());
		assertEquals(count(image.getInt("comments")), ((TextView) gallery.findViewById(R.id.replie)).getText().toString());
	}

	/** J15: save writes the shown image under external storage dcim/camera and toasts. */
	@Test
	public void saveImage() throws Exception {
		Activity gallery = openGallery(0);
		// each test gets a fresh external storage while the app made its folders once per process
		new File(Global.PrivateStorge.GetCameraPath()).mkdirs();
		// For the image at position 0 the expected file name is cname followed by "_1".
		String name = EntryTest.server("/api/v1/base/entry?entry_id=101").getString("cname") + "_1";
		gallery.findViewById(R.id.right).performClick();
		File file = new File(Global.PrivateStorge.GetCameraPath(), name);
		// The file is checked right after the click with no wait, so the save must finish within
		// performClick.
		assertTrue(file.length() > 0);
		assertEquals(name + "：saved", ShadowToast.getTextOfLatestToast());
		gallery.findViewById(R.id.right).performClick();
		// A second click on the same image must give the already-saved toast instead.
		assertEquals("This image is already saved", ShadowToast.getTextOfLatestToast());
	}

	/** J14, J15 with the app's process killed on the images page, then on the gallery: both come back from their saved state. */
	@Test
	public void imagesAndGalleryComeBackInANewProcess() throws Exception {
		JSONArray images = EntryTest.server("/api/v1/base/entry/images?entry_id=101&count=100000").getJSONArray("results");
		// true rebuilds both the images page and the gallery from saved state.
		Activity gallery = openGallery(0, true);
		assertEquals("1/" + images.length(), ((TextView) gallery.findViewById(R.id.center)).getText().toString());
		assertEquals(count(images.getJSONObject(0).getInt("digups")), ((TextView) gallery.findViewById(R.id.dig_up)).getText().toString());
		// The same folder creation as in saveImage, for this test's fresh external storage.
		new File(Global.PrivateStorge.GetCameraPath()).mkdirs();
		String name = EntryTest.server("/api/v1/base/entry?entry_id=101").getString("cname") + "_1";
		gallery.findViewById(R.id.right).performClick();
		assertTrue(new File(Global.PrivateStorge.GetCameraPath(), name).length() > 0);
	}

	/** J16: signed out, dig asks to sign in; after signing in the dig goes through (id 18), here and on the server. */
	@Test
	public void digImage() throws Exception {
		// The gallery opens at position 2, and that image's id is read from the same results array
		// below.
		Activity gallery = openGallery(2);
		// User is a process-wide singleton, so a session left by another test would skip the
		// prompt; it is cleared first.
		if (User.getInstance().isActive()) User.getInstance().doSignOut();
		int id = EntryTest.server("/api/v1/base/entry/images?entry_id=101&count=100000").getJSONArray("results").getJSONObject(2).getInt("id");
		// Read from the server before the dig, to prove that the server records exactly one more.
		int before = digups(id);
		gallery.findViewById(R.id.dig_up).performClick();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Please sign in. Signed-in users can collect, comment and rate.", shadowOf(prompt).getMessage().toString());
		// The positive button leads to the sign-in page; idling the looper lets the click start it
		// before Jobs.next reads the intent.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity sign = Jobs.next(gallery);
		((EditText) sign.findViewById(R.id.account)).setText("tester");
		((EditText) sign.findViewById(R.id.password)).setText("secret123");
		// right submits the sign-in form with the account and password above.
		sign.findViewById(R.id.right).performClick();
		Jobs.waitFor(() -> User.getInstance().isActive());
		// the remembered dig runs once signed in
		Jobs.waitFor(() -> digups(id) == before + 1);
		// The gallery counter shows the new count, and the dig button is then disabled.
		assertEquals(String.valueOf(before + 1), ((TextView) gallery.findViewById(R.id.dig_up)).getText().toString());
		assertFalse(gallery.findViewById(R.id.dig_up).isEnabled());
		// Signs out again, so the singleton carries no session into other tests.
		User.getInstance().doSignOut();
	}

	/**
	 * Fails the test rather than returning a default when the image is absent or the answer cannot
	 * be read.
	 */
	private static int digups(int id) {
		try {
			JSONArray all = EntryTest.server("/api/v1/base/entry/images?entry_id=101&count=100000").getJSONArray("results");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i).getInt("digups");
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no image " + id);
	}

	private static String count(int n) {
		// Zero or negative counts show as an empty string: 0 gives "" and 7 gives "7".
		return n > 0 ? String.valueOf(n) : "";
	}

	private static Activity openGallery(int position) throws Exception {
		return openGallery(position, false);
	}

	/**
	 * Entry 101 from home, its images, then the thumbnail at the position; waits for the full image.
	 * killed: the images page, and then the gallery, come back as after the app's process was killed.
	 */
	private static Activity openGallery(int position, boolean killed) throws Exception {
		// Always entry 101, so positions refer to that entry's image results.
		Activity entry = EntryTest.openEntry(101);
		EntryTest.clickable(EntryTest.text(entry.findViewById(R.id.entry_panel), "Images")).performClick();
		// The images page is built with the task queue held, so it is laid out before its results
		// arrive.
		Activity opened = laidOutFirst(() -> Jobs.next(entry));
		// When killed, the images page is saved and rebuilt, again laid out before its tasks run.
		Activity images = killed ? laidOutFirst(() -> restored(opened)) : opened;
		List<View> buttons = new ArrayList<View>();
		// Loops because the image buttons appear only after the grid's results arrive; the list is
		// cleared each round so positions stay right.
		Jobs.waitFor(() -> {
			buttons.clear();
			buttons(images.findViewById(R.id.root), buttons);
			return !buttons.isEmpty();
		});
		// position indexes the shown ImageButtons in depth-first order, which must be the grid
		// order.
		buttons.get(position).performClick();
		// The rebuilt gallery is not started with the task queue held, unlike the images page.
		Activity gallery = killed ? restored(Jobs.next(images)) : Jobs.next(images);
		// the gallery shows a loaded image on a delayed refresh
		Jobs.waitFor(() -> {
			// Advances the looper clock by the adapter's refresh delay in each round, so the
			// delayed refresh can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImageGalleryAdapter.REFRESH_DELAY));
			// A MultiTouchImageView as the selected view marks that the full image has loaded.
			return ((Gallery) gallery.findViewById(R.id.gallery)).getSelectedView() instanceof MultiTouchImageView;
		});
		return gallery;
	}

	/**
	 * Starts a page holding the task queue until it is shown: on a device the page is laid out before
	 * any task result comes back (the grid's cell size is its width / 4).
	 */
	private static Activity laidOutFirst(Supplier<Activity> start) {
		// Held before start, so no task started in onCreate or onResume can finish before setup
		// returns.
		CountDownLatch shown = Jobs.holdTasks();
		Activity page = start.get();
		// Released after setup, so the queued tasks now run against a laid-out page.
		shown.countDown();
		return page;
	}

	/** The page brought back from its saved state in a new process: same intent, the app's static slots empty. */
	private static Activity restored(Activity page) {
		Bundle saved = new Bundle();
		// Captures the state the system would save before the process dies.
		ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(page, saved);
		// Clears the static slot that a new process would start with empty, so the page must
		// rebuild from the Bundle alone.
		Global.s_transferImageInfos = null;
		// The same class and intent, created from the saved Bundle; the old instance is left as it
		// is.
		return Robolectric.buildActivity(page.getClass(), page.getIntent()).setup(saved).get();
	}

	private static void buttons(View v, List<View> out) {
		// Only shown ImageButtons count, and the depth-first walk gives them in grid position
		// order.
		if (v instanceof ImageButton && v.isShown()) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
