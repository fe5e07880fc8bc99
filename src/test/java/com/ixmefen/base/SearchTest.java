/*
 * Robolectric tests of keyword search on the home page. Typing into the search field shows
 * suggestions in the mask view; choosing one, pressing Enter or tapping cancel runs the search,
 * and the results are read back as names. The order radio buttons and the filter page change the
 * results, and the tests check that order and filter survive each other and the page being
 * recreated. The home page is kept as an ActivityController, so that the filter page's result can
 * be delivered to it and the page recreated; the Jobs and BrowseTest helpers poll until lists
 * appear.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Runs after every test, so that work the test started is settled before the next test begins.
	 */
	@After
	public void settle() {
		Jobs.settle();
	}

	/** The home page from the launcher intent, kept with its lifecycle (it comes back from the filter). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ActivityController<Activity> launch() throws Exception {
		// The server is set up before the page is built, because building it starts the first
		// requests.
		Jobs.server();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher activity is looked up through the manifest rather than named, so the test
		// starts whatever page the launcher would start.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// setup runs the page through create, start, resume and visible; the raw cast is needed
		// because buildActivity yields a controller typed with the subclass.
		return (ActivityController) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup();
	}

	/** Taps the search box and waits for the search mode's edit field. */
	private static EditText openSearch(Activity page) {
		page.findViewById(R.id.search_box).performClick();
		// The edit field exists before search mode is entered, so the wait is for it to be shown,
		// not just found.
		Jobs.waitFor(() -> page.findViewById(R.id.edit).isShown());
		return (EditText) page.findViewById(R.id.edit);
	}

	/** Types a keyword and waits for the suggestions shown in the mask. */
	private static List<String> type(Activity page, String keyword) {
		View mask = page.findViewById(R.id.mask);
		EditText edit = openSearch(page);
		edit.setText(keyword);
		// Waits until at least one suggestion title is in the mask, so the returned list holds the
		// suggestions for this keyword.
		Jobs.waitFor(() -> !Jobs.texts(mask, R.id.title).isEmpty());
		return Jobs.texts(mask, R.id.title);
	}

	private static List<String> results(Activity page) {
		View mask = page.findViewById(R.id.mask);
		// Polls until result names appear, and returns them in the order shown.
		Jobs.waitFor(() -> !BrowseTest.names(mask).isEmpty());
		return BrowseTest.names(mask);
	}

	// J6
	@Test
	public void keywordSearchWithSuggestionsOrderAndFilter() throws Exception {
		ActivityController<Activity> home = launch();
		Activity page = home.get();
		View mask = page.findViewById(R.id.mask);

		// The suggestions keep the server's order; tapping "One Voyage" searches that suggestion
		// and leaves a single result.
		assertEquals(Arrays.asList("Pirate Voyage", "One Voyage"), type(page, "voyage"));
		BrowseTest.button(mask, "One Voyage").performClick();
		assertEquals(Arrays.asList("海贼奇航"), results(page));

		assertEquals(Arrays.asList("Singer Star"), type(page, "singer"));
		// Cancel does not drop the typed keyword: it still searches "singer", as the result shows.
		page.findViewById(R.id.cancel_btn).performClick();
		assertEquals(Arrays.asList("我是歌手"), results(page));

		assertEquals(Arrays.asList("Happy Goat", "Happy Camp"), type(page, "happy"));
		// Enter on the field searches "happy" directly, without a suggestion being chosen.
		page.findViewById(R.id.edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("喜羊羊", "快乐大本营"), results(page));
		// Switching to update-time order reloads the same two results in reverse.
		assertEquals(Arrays.asList("快乐大本营", "喜羊羊"), BrowseTest.reload(mask, mask.findViewById(R.id.order_by_update_time)));

		mask.findViewById(R.id.filter).performClick();
		// BrowseTest.open takes the filter page that the home controller started.
		ActivityController<Activity> filter = BrowseTest.open(home);
		BrowseTest.choose(filter, FilterHomeActivity.HOME_CATALOG_ITEM, "Cartoon");
		filter.get().findViewById(R.id.right).performClick();
		// Going back delivers the filter page's result to the home page, which searches again with
		// the Cartoon catalog.
		BrowseTest.back(filter, home);
		assertEquals(Arrays.asList("喜羊羊"), results(page));
		// a new order keeps the filter
		assertEquals(Arrays.asList("喜羊羊"), BrowseTest.reload(mask, mask.findViewById(R.id.order_by_rating)));

		// a kind chosen under one catalog goes when the catalog changes to one without it
		mask.findViewById(R.id.filter).performClick();
		filter = BrowseTest.open(home);
		BrowseTest.choose(filter, FilterHomeActivity.HOME_KIND_ITEM, "Family");
		BrowseTest.choose(filter, FilterHomeActivity.HOME_CATALOG_ITEM, "Variety");
		filter.get().findViewById(R.id.right).performClick();
		BrowseTest.back(filter, home);
		// results() would return at once on the list that is already shown, so the work is settled
		// first and the names are read directly.
		Jobs.settle();
		assertEquals(Arrays.asList("快乐大本营"), BrowseTest.names(mask));
	}

	/** Runs the restore a recreated search page delays (half a second, then the search). */
	private static void restore() {
		// The first idle reaches the half-second delay; the second moves the clock further, so the
		// search that the restore starts also runs and its results arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	// J6: a search page recreated (the device turned, or the process restored) shows its results again in
	// their order, also when a filter chosen meanwhile comes back before its restore
	@Test
	public void recreatedSearchKeepsOrderAndFilter() throws Exception {
		ActivityController<Activity> home = launch();
		EditText edit = openSearch(home.get());
		edit.setText("happy");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("喜羊羊", "快乐大本营"), results(home.get()));
		View mask = home.get().findViewById(R.id.mask);
		assertEquals(Arrays.asList("快乐大本营", "喜羊羊"), BrowseTest.reload(mask, mask.findViewById(R.id.order_by_update_time)));
		// Recreate saves the page's state, destroys it and builds a new one from that state, as a
		// device rotation does.
		home.recreate();
		restore();
		assertEquals(Arrays.asList("快乐大本营", "喜羊羊"), results(home.get()));

		mask = home.get().findViewById(R.id.mask);
		mask.findViewById(R.id.filter).performClick();
		ActivityController<Activity> filter = BrowseTest.open(home);
		BrowseTest.choose(filter, FilterHomeActivity.HOME_CATALOG_ITEM, "Cartoon");
		// The home page is saved and destroyed while the filter page is on top, as when the system
		// reclaims a page behind another.
		Bundle state = new Bundle();
		home.saveInstanceState(state).destroy();
		filter.get().findViewById(R.id.right).performClick();
		// Kept before the pause, because its result code and intent are read after the page's
		// lifecycle moves on.
		Activity done = filter.get();
		filter.pause();
		// A new page of the same class and intent is built from the saved state and taken as far
		// as postCreate, but not resumed yet.
		ActivityController<? extends Activity> again = Robolectric.buildActivity(home.get().getClass(), home.get().getIntent())
				.create(state).start().restoreInstanceState(state).postCreate(state);
		// The filter result arrives before resume, and so before the delayed restore; the restored
		// search must still apply the Cartoon filter.
		shadowOf(again.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		again.resume().visible();
		// The filter page ends after the home page is visible, the order the platform uses when
		// returning to a page.
		filter.stop().destroy();
		restore();
		assertEquals(Arrays.asList("喜羊羊"), results(again.get()));
	}

	// J6: a search run before its suggestions come back keeps its results
	@Test
	public void searchBeforeSuggestionsKeepsResults() throws Exception {
		Activity page = launch().get();
		View mask = page.findViewById(R.id.mask);
		EditText edit = openSearch(page);
		edit.setText("happy");
		// Enter is pressed right after the text is set, so the search starts before the suggestion
		// answer has come back.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("喜羊羊", "快乐大本营"), results(page));
		// Lets the late suggestion answer arrive.
		Jobs.settle();
		// The late suggestions are not shown over the results.
		assertEquals(Arrays.asList(), Jobs.texts(mask, R.id.title));
		assertEquals(Arrays.asList("喜羊羊", "快乐大本营"), BrowseTest.names(mask));
	}

	// J6: an empty keyword lists everything, hottest first
	@Test
	public void emptyKeywordListsAllEntries() throws Exception {
		Activity page = launch().get();
		openSearch(page);
		// Cancel with nothing typed searches the empty keyword.
		page.findViewById(R.id.cancel_btn).performClick();
		assertEquals("宫廷往事", results(page).get(0));
		// The hottest-first order is shown by the hits button being checked.
		assertTrue(((RadioButton) page.findViewById(R.id.mask).findViewById(R.id.order_by_hits)).isChecked());
	}
}
