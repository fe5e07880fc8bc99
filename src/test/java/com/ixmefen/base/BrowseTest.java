/*
 * Exercises browsing under Robolectric: catalog pages, ordered and paged resource lists, the
 * filter pages and search, checked against the server replacement's answers. Pages are driven as
 * on a device: open and back start activities, step their lifecycles and deliver results, and
 * Jobs.waitFor waits out background loads so that assertions see a list after it reloads. Buttons
 * and row names are found by walking the shown view tree, and expected orders come straight from
 * the server through serverMovies.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixmefen.api.SearchParam;
import com.ixmefen.structure.EntryTrimmedInfo;
import com.ixmefen.utility.Global;
import com.ixmefen.widget.ListLikeLinearLayout;
import com.ixmefen.widget.OverableScrollView;
import com.ixmefen.widget.ResourceItem;
import com.ixmefen.widget.ResourceListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@After
	public void settle() {
		// Queued background results from one test must not reach the next.
		Jobs.settle();
	}

	static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
		// isShown is true only when this view and all its ancestors are visible, so views on
		// hidden panels are left out; the walk is depth-first in child order.
		if (cls.isInstance(v) && v.isShown()) {
			out.add(cls.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), cls, out);
			}
		}
		return out;
	}

	static Button button(View root, String text) {
		for (Button b : find(root, Button.class, new ArrayList<Button>())) {
			if (text.equals(b.getText().toString())) {
				return b;
			}
		}
		// Unlike AccountTest's helper, this throws instead of returning null, and it ignores
		// buttons that are not shown.
		throw new AssertionError("no button " + text);
	}

	/** Names of the shown result rows under a view. */
	static List<String> names(View root) {
		return Jobs.texts(root, R.id.name_text);
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Clicks and waits for the list that reloads. */
	static List<String> reload(View root, View clicked) {
		clicked.performClick();
		// The click clears the list at once, so an empty list proves the reload started before the
		// test waits for new rows.
		assertTrue(names(root).isEmpty());
		Jobs.waitFor(() -> !names(root).isEmpty());
		return names(root);
	}

	/** Starts the activity the given page last started (no lifecycle for the given page). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static ActivityController<Activity> open(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// The class comes from the intent's component, so only explicit intents can be followed.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate and resume and makes the page visible; the raw cast
		// widens the controller's subclass type.
		return (ActivityController) Robolectric.buildActivity(cls, intent).setup();
	}

	/** As open, and the given page goes to the background as on a device. */
	static ActivityController<Activity> open(ActivityController<? extends Activity> from) throws Exception {
		// The old page is paused first and stopped only after the new one is up, the order a
		// device uses.
		from.pause();
		ActivityController<Activity> next = open(from.get());
		from.stop();
		return next;
	}

	/** The finished page's result goes back to the page that started it, which comes to the front. */
	static void back(ActivityController<? extends Activity> from, ActivityController<? extends Activity> to) {
		Activity done = from.get();
		// Only a page that called finish can hand back a result this way.
		assertTrue(done.isFinishing());
		from.pause();
		// The earlier page is restarted and gets its result before it resumes, as onActivityResult
		// runs before onResume on a device.
		to.restart();
		shadowOf(to.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		to.resume();
		// The finished page is stopped and destroyed only after the other page is in front.
		from.stop().destroy();
	}

	/** In a filter page: opens a row and picks an option. */
	static void choose(ActivityController<Activity> filter, int row, String option) throws Exception {
		// Each filter row opens an option page, and the option button finishes that page with the
		// choice as its result.
		filter.get().findViewById(row).performClick();
		ActivityController<Activity> options = open(filter);
		button(root(options.get()), option).performClick();
		back(options, filter);
	}

	static Activity navigate(String catalog) throws Exception {
		Activity home = Jobs.launch();
		// Opens a catalog from the home page by its button label and returns the navigation page
		// it started.
		button(home.findViewById(R.id.catalog_list), catalog).performClick();
		return Jobs.next(home);
	}

	static ActivityController<Activity> list(Activity nav, String button) throws Exception {
		button(nav.findViewById(R.id.catalog_list), button).performClick();
		// the page lays out before its list arrives, as on a device (the order panel opens only when it is measured)
		CountDownLatch laidOut = Jobs.holdTasks();
		ActivityController<Activity> list = open(nav);
		// Background tasks are released only after setup, so the list's data cannot arrive before
		// the page exists.
		laidOut.countDown();
		assertTrue(list.get() instanceof ResourceListActivity);
		Jobs.waitFor(() -> !names(root(list.get())).isEmpty());
		return list;
	}

	/** Page 2 of a list with a cache key is appended to the cached page 1: storage mounted as on a device
	 * (Robolectric starts with it removed; the app makes its folders once a process, a test's folder is new). */
	static void mountStorage() {
		Jobs.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		// Runs the main looper so the mount broadcast is handled before the folders are made.
		shadowOf(Looper.getMainLooper()).idle();
		Global.PrivateStorge.CreateDirs();
	}

	/** Names of all the list's rows, as the list builds them when scrolled to. */
	static List<String> rows(ListLikeLinearLayout list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no convertView builds every row, including rows never scrolled to, so
			// all adapter entries are compared.
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_text)).getText().toString());
		}
		return out;
	}

	/** The names on a page of the Movie catalog in an order, as the server answers them. */
	static List<String> serverMovies(String order, int page) throws Exception {
		// Runs the Movie catalog search as a query string; the server's results array gives the
		// expected names in its order.
		JSONArray results = EntryTest.server("/api/v1/search/entry?q=catalog.name:Movie&orderby=" + order + "&page=" + page).getJSONArray("results");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < results.length(); i++) {
			out.add(results.getJSONObject(i).getString("cname"));
		}
		return out;
	}

	// J3
	@Test
	public void catalogButtonShowsTop10AndSubNavigation() throws Exception {
		Activity nav = navigate("Cartoon");
		assertTrue(nav instanceof NavigateActivity);
		Jobs.waitFor(() -> !names(nav.findViewById(R.id.top_10)).isEmpty());
		// The Cartoon navigation page's top-10 strip lists these four entries in this order.
		assertEquals(Arrays.asList("海贼奇航", "玩具物语", "喜羊羊", "神猴传说"), names(nav.findViewById(R.id.top_10)));
		List<String> buttons = new ArrayList<String>();
		for (Button b : find(nav.findViewById(R.id.catalog_list), Button.class, new ArrayList<Button>())) {
			buttons.add(b.getText().toString());
		}
		// The sub-navigation buttons keep their labels exactly, including the trailing space of
		// All.
		assertEquals(Arrays.asList("All ", "Japan-Cartoon", "US-Cartoon", "China-Cartoon", "Other-Cartoon"), buttons);
	}

	// J4
	@Test
	public void catalogListOrdersShowsThumbnailsAndOpensEntry() throws Exception {
		mountStorage();
		Activity movies = list(navigate("Movie"), "All ").get();
		assertEquals("All Movie", movies.getIntent().getStringExtra("titleText"));
		View root = root(movies);
		// Lists open ordered by hits.
		assertTrue(((RadioButton) movies.findViewById(R.id.order_by_hits)).isChecked());
		// the rows that fit under the open order panel
		List<String> byHits = serverMovies("hits", 1);
		assertEquals(byHits.subList(0, 3), names(root));
		// Each try advances the main looper by 100 ms, and passes once no shown row still has
		// default_image as its thumbnail.
		Jobs.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (ResourceItem item : find(root, ResourceItem.class, new ArrayList<ResourceItem>())) {
				ImageView thumb = (ImageView) item.findViewById(R.id.thumbnail);
				if (shadowOf(thumb.getDrawable()).getCreatedFromResId() == R.drawable.default_image) {
					return false;
				}
			}
			return true;
		});

		assertEquals(3, reload(root, movies.findViewById(R.id.order_by_rating)).size());
		List<Float> ratings = new ArrayList<Float>();
		for (ResourceItem item : find(root, ResourceItem.class, new ArrayList<ResourceItem>())) {
			TextView rating = (TextView) item.findViewById(R.id.rating_text);
			// A hidden rating counts as 0, so unrated rows must come after all rated ones for the
			// descending check to pass.
			ratings.add(rating.isShown() ? Float.parseFloat(rating.getText().toString()) : 0f);
		}
		List<Float> sorted = new ArrayList<Float>(ratings);
		sorted.sort((a, b) -> Float.compare(b, a));
		assertEquals(sorted, ratings);
		assertEquals(serverMovies("update_time", 1).subList(0, 3), reload(root, movies.findViewById(R.id.order_by_update_time)));
		assertEquals(byHits.subList(0, 3), reload(root, movies.findViewById(R.id.order_by_hits)));

		// The first item row opens EntryActivity with that entry's ID in the entryID extra.
		root.findViewById(R.id.item).performClick();
		Intent entry = shadowOf(movies).getNextStartedActivity();
		assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals(101, entry.getIntExtra("entryID", 0));

		// 10 a page (page 1 now from the cache), then "More" appends page 2 and goes once all are shown
		ListLikeLinearLayout list = (ListLikeLinearLayout) root.findViewById(R.id.resource_list);
		// Page 1 by hits holds ten names, one page's worth.
		assertEquals(10, byHits.size());
		assertEquals(byHits, rows(list));
		button(root, "More").performClick();
		// More fetches page 2; an adapter count above ten shows that it was appended.
		Jobs.waitFor(() -> list.getAdapter().getCount() > 10);
		byHits.addAll(serverMovies("hits", 2));
		assertEquals(byHits, rows(list));
		// With every row shown, no More button remains among the shown buttons.
		for (Button b : find(root, Button.class, new ArrayList<Button>())) {
			assertNotEquals("More", b.getText().toString());
		}
		// from down there straight back to the top (more than a screen at once, as a fling does): the top rows, in order
		OverableScrollView scroll = (OverableScrollView) root.findViewById(R.id.over_scroll);
		// The appended rows left the scroll more than a screen down, so scrollTo(0, 0) jumps
		// further than one screen.
		assertTrue(scroll.getScrollY() > scroll.getHeight());
		scroll.scrollTo(0, 0);
		// Four names now fit at the top, in page 1's order.
		assertEquals(byHits.subList(0, 4), names(root));

		// each catalog's sub-navigation builds its own filter: countries, a sub-catalog, a kind
		assertEquals(Arrays.asList("暗夜守卫", "巴黎之恋"), names(root(list(navigate("Movie"), "US-Europe").get())));
		assertEquals(Arrays.asList("海贼奇航"), names(root(list(navigate("Cartoon"), "Japan-Cartoon").get())));
		assertEquals(Arrays.asList("快乐大本营"), names(root(list(navigate("Variety"), "Talk Show").get())));
	}

	// J4: the list's adapter is given a new resource array while its first thumbnails wait out their delay
	@Test
	public void newResourceArrayBeforeThumbnailDelayEnds() throws Exception {
		Activity movies = list(navigate("Movie"), "All ").get();
		ListLikeLinearLayout list = (ListLikeLinearLayout) movies.findViewById(R.id.resource_list);
		JSONArray results = EntryTest.server("/api/v1/search/entry?q=catalog.name:Movie&orderby=update_time&page=1").getJSONArray("results");
		ArrayList<EntryTrimmedInfo> byTime = new ArrayList<EntryTrimmedInfo>();
		for (int i = 0; i < results.length(); i++) {
			byTime.add(new EntryTrimmedInfo());
			byTime.get(i).parseFromJSONObject(results.getJSONObject(i));
		}
		((ResourceListAdapter) list.getAdapter()).setResourceArray(byTime, "byTime");
		// Advancing exactly THUMBNAIL_LOAD_DELAY lets the delayed loads run after the array has
		// changed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ResourceListAdapter.THUMBNAIL_LOAD_DELAY));
		Jobs.settle();
		for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
			// Each visible row is rebound, and the rows must then show the new order's first three
			// names, not the old ones.
			list.updateAt(i);
		}
		assertEquals(serverMovies("update_time", 1).subList(0, 3), names(root(movies)));
	}

	// J5
	@Test
	public void filterReloadsListWithChosenOptions() throws Exception {
		ActivityController<Activity> movies = list(navigate("Movie"), "All ");
		movies.get().findViewById(R.id.filter).performClick();
		ActivityController<Activity> filter = open(movies);
		// The filter page opens with the list's catalog already chosen.
		TextView catalog = (TextView) filter.get().findViewById(FilterHomeActivity.HOME_CATALOG_ITEM).findViewById(R.id.option_text);
		assertEquals("Movie", catalog.getText().toString());
		choose(filter, FilterHomeActivity.HOME_COUNTRY_ITEM, "US-Europe");
		choose(filter, FilterHomeActivity.HOME_LANGUAGE_ITEM, "English");
		// right confirms the filter and finishes the page, and back hands its result to the list.
		filter.get().findViewById(R.id.right).performClick();
		back(filter, movies);
		Jobs.waitFor(() -> !names(root(movies.get())).isEmpty());
		// Only one movie matches both US-Europe and English.
		assertEquals(Arrays.asList("暗夜守卫"), names(root(movies.get())));
		// a new order keeps the chosen filter
		assertEquals(Arrays.asList("暗夜守卫"), reload(root(movies.get()), movies.get().findViewById(R.id.order_by_rating)));
	}

	// J4, J5: pages recreated (the device turned, or the process restored): the filter page keeps its disabled
	// rows and the choices not yet completed, the list keeps its order
	@Test
	public void recreatedFilterAndListKeepTheirState() throws Exception {
		// The list is opened from the US-Europe sub-navigation, so the list fixes the country.
		ActivityController<Activity> movies = list(navigate("Movie"), "US-Europe");
		movies.get().findViewById(R.id.filter).performClick();
		ActivityController<Activity> filter = open(movies);
		choose(filter, FilterHomeActivity.HOME_LANGUAGE_ITEM, "English");
		// recreate destroys the activity and rebuilds it from its saved instance state, as a
		// rotation does.
		filter.recreate();
		// performClick returns false when no click listener runs, so the fixed country row still
		// opens no option page.
		assertFalse(filter.get().findViewById(FilterHomeActivity.HOME_COUNTRY_ITEM).performClick());
		TextView language = (TextView) filter.get().findViewById(FilterHomeActivity.HOME_LANGUAGE_ITEM).findViewById(R.id.option_text);
		assertEquals("English", language.getText().toString());
		filter.get().findViewById(R.id.right).performClick();
		back(filter, movies);
		Jobs.waitFor(() -> !names(root(movies.get())).isEmpty());
		assertEquals(Arrays.asList("暗夜守卫"), names(root(movies.get())));

		// Switching to update_time and back to hits leaves hits as the saved order, which must
		// survive recreation.
		reload(root(movies.get()), movies.get().findViewById(R.id.order_by_update_time));
		List<String> byHits = reload(root(movies.get()), movies.get().findViewById(R.id.order_by_hits));
		movies.recreate();
		// Settling lets the recreated page's reload finish before its names are read.
		Jobs.settle();
		assertEquals(byHits, names(root(movies.get())));
	}

	// J7
	@Test
	public void searchActivityShowsItsSearchParam() throws Exception {
		SearchParam param = new SearchParam();
		// Jobs.start opens SearchActivity with a default SearchParam in the searchParam extra.
		SearchActivity search = Jobs.start(SearchActivity.class, new Intent().putExtra("searchParam", param));
		View root = root(search);
		Jobs.waitFor(() -> !names(root).isEmpty());
		// The server answers this search with these four entries in this order.
		assertEquals(Arrays.asList("宫廷往事", "暗夜守卫", "海贼奇航", "快乐大本营"), names(root));
	}
}
