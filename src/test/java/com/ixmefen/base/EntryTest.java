/*
 * Drives the entry, details, synopsis and in-app web pages under Robolectric and checks each
 * screen against the JSON the server replacement returns for the same request. Most tests go
 * through openEntry, which launches the home page, waits for its top list and clicks the entry's
 * name, so the path matches a user's. Each later page is started from the intent the previous page
 * fired, through Jobs.next. The helpers text, clickable and shown walk the view tree and count
 * only views that are shown, so hidden views never match. After each test Jobs.settle lets the
 * app's queued tasks finish, so that no late result reaches the next test.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J8 entry page, J9 details, J10 synopsis, J13 in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
	@After
	public void settle() {
		Jobs.settle();
	}

	/** J8: the entry page opened from the home top 10 shows what FetchEntry (id 4) returned. */
	@Test
	public void entryShowsServerEntry() throws Exception {
		// The query asks for three relative comments, which matches the three texts taken with
		// subList(1, 4) further down.
		JSONObject e = server("/api/v1/base/entry?entry_id=101&relative_images=4&relative_videos=4&relative_comments=3");
		Activity entry = openEntry(101);
		View panel = entry.findViewById(R.id.entry_panel);
		// The title bar's center text and the first name_text in the panel must both show cname.
		assertEquals(e.getString("cname"), ((TextView) entry.findViewById(R.id.center)).getText().toString());
		assertEquals(e.getString("cname"), Jobs.texts(panel, R.id.name_text).get(0));
		// Only the first catalog's name is required, and only as a substring of the catalog text.
		assertTrue(Jobs.texts(panel, R.id.catalog_text).get(0).contains(e.getJSONArray("catalog").getJSONObject(0).getString("name")));
		// The rating must appear as an exact, shown text with one decimal place, e.g. a rating of
		// 8 must appear as "8.0".
		assertNotNull(text(panel, String.format("%01.1f", e.getDouble("rating"))));
		// All three num_text views must be present, in this order: videos, images, comments.
		assertEquals(Arrays.asList("Total " + e.getInt("videos") + " videos", "Total " + e.getInt("images") + " images",
				"Total " + e.getInt("comments") + " comments"), Jobs.texts(panel, R.id.num_text));
		assertNotNull(text(panel, "Play"));
		// The first R.id.text view holds the synopsis contents; the relative comments follow it.
		assertEquals(e.getString("contents"), Jobs.texts(panel, R.id.text).get(0));
		List<String> comments = new ArrayList<String>();
		JSONArray latest = e.getJSONArray("relative_comments");
		for (int i = 0; i < latest.length(); i++) comments.add(latest.getJSONObject(i).getString("contents"));
		// Index 0 is the synopsis, so the three comments sit at indices 1 to 3 in server order; a
		// changed order fails here.
		assertEquals(comments, Jobs.texts(panel, R.id.text).subList(1, 4));
		// isShown also requires every ancestor to be visible, so the panel must really be on
		// screen and not just in the layout.
		assertTrue(entry.findViewById(R.id.collect_panel).isShown());
	}

	/** J8: a failed load shows the retry button; once the server answers, retry loads the entry. */
	@Test
	public void failedLoadRetries() throws Exception {
		// the server replacement always answers, so the entry URL (id 4) is pointed at a path it does not serve
		Activity entry;
		// Entry URL id 4 is swapped only inside this block, and closing it restores the saved URL
		// set before the retry.
		try (AutoCloseable unserved = Jobs.pointUrl(4, "http://www.ixmefen.com/unknown?entry_id=%d")) {
			// The page is started directly, with the extras entryID, titleText and backText, so
			// that its first load runs while the URL is still swapped.
			entry = Jobs.start(EntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
					.putExtra("entryID", 102).putExtra("titleText", "Infernal Walk").putExtra("backText", "Home"));
			// The retry text is matched exactly and only while shown, so this waits until the
			// failed request's result has reached the main looper.
			Jobs.waitFor(() -> text(entry.findViewById(R.id.root), "Loading failed, tap to retry") != null);
			// The failure is also reported as a toast.
			assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		}
		// The click comes after the block has closed, so the retry uses the restored entry URL.
		text(entry.findViewById(R.id.root), "Loading failed, tap to retry").performClick();
		// entry_panel is looked up each round and appears only after a successful load, so its
		// presence marks the retry's result.
		Jobs.waitFor(() -> entry.findViewById(R.id.entry_panel) != null);
		// Only cname is compared, against the answer for entry 102.
		assertEquals(server("/api/v1/base/entry?entry_id=102").getString("cname"), ((TextView) entry.findViewById(R.id.center)).getText().toString());
	}

	/** J9: the details page shows every field; a director lists the entries with that director (Search id 3). */
	@Test
	public void detailsListEntriesWithValue() throws Exception {
		JSONObject e = server("/api/v1/base/entry?entry_id=101");
		Activity entry = openEntry(101);
		// The name text may not take clicks itself, so clickable climbs to the nearest parent that
		// has a listener.
		clickable(text(entry.findViewById(R.id.entry_panel), e.getString("cname"))).performClick();
		// Jobs.next builds the details page from the intent the entry page fired, with that
		// intent's extras.
		Activity details = Jobs.next(entry);
		View root = details.findViewById(R.id.over_scroll);
		// The expected list holds every shown TextView under the details root in depth-first
		// order, each label followed by its values.
		List<String> expected = new ArrayList<String>(Arrays.asList("Title", e.getString("cname"), "Original title", e.getString("ename"),
				"Release date", String.valueOf(e.getJSONObject("release_date").getInt("year")), "Rating details"));
		String[] grades = { "Awful", "Poor", "OK", "Good", "Great" };
		// Grades run from 5 down to 1, so the first row uses vote_info "5" and grades[4], "Great";
		// grades[i - 1] maps 1 to "Awful". The colon is the full-width one.
		for (int i = 5; i >= 1; i--) expected.add(grades[i - 1] + "： " + e.getJSONObject("vote_info").getInt(String.valueOf(i)) + " votes");
		add(expected, "Genre", e.getJSONArray("kind"));
		add(expected, "Director", e.getJSONArray("director"));
		add(expected, "Actor", e.getJSONArray("actor"));
		add(expected, "Country", e.getJSONArray("country"));
		// alias is one string split at '/', each part its own row: "A/B" gives the rows A and B.
		add(expected, "Alias", new JSONArray(Arrays.asList(e.getString("alias").split("/"))));
		List<String> shown = new ArrayList<String>();
		// Any extra shown TextView, or a different order, breaks the equality below.
		for (View v : shown(root)) {
			if (v instanceof TextView) shown.add(((TextView) v).getText().toString());
		}
		assertEquals(expected, shown);

		// The first director's TextView is clicked directly, without clickable(), so that row must
		// take clicks itself.
		String director = e.getJSONArray("director").getString(0);
		text(root, director).performClick();
		Activity list = Jobs.next(details);
		// Waits until the search page has shown at least one result.
		Jobs.waitFor(() -> !Jobs.texts(list.findViewById(R.id.root), R.id.name_text).isEmpty());
		// The search by that director must return exactly this one entry.
		assertEquals(Arrays.asList(e.getString("cname")), Jobs.texts(list.findViewById(R.id.root), R.id.name_text));
	}

	/** J10: the synopsis section opens ContentActivity with the entry's text. */
	@Test
	public void synopsis() throws Exception {
		JSONObject e = server("/api/v1/base/entry?entry_id=101");
		Activity entry = openEntry(101);
		// The synopsis text sits inside a clickable section, and clicking it fires the intent for
		// ContentActivity.
		clickable(text(entry.findViewById(R.id.entry_panel), e.getString("contents"))).performClick();
		Activity content = Jobs.next(entry);
		// The full contents string must appear in content_text unchanged.
		assertEquals(e.getString("contents"), ((TextView) content.findViewById(R.id.content_text)).getText().toString());
	}

	/** J13: the web page shows its loading progress and hands ixmefen: links to UrlSchemeActivity. */
	@Test
	public void webPageProgressAndSchemeLinks() throws Exception {
		String url = "http://v.youku.example/trailer/101";
		// The page gets its address only through the urlText extra; ShadowWebView records loads
		// without fetching anything.
		Activity browser = Jobs.start(WebBrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class)
				.putExtra("urlText", url).putExtra("titleText", "Trailer").putExtra("backText", "Videos"));
		WebView web = (WebView) browser.findViewById(R.id.browser);
		ShadowWebView shadow = shadowOf(web);
		// This proves the page loaded the urlText extra while it was being created.
		assertEquals(url, shadow.getLastLoadedUrl());
		// Progress is reported by hand to the chrome client the activity installed, because the
		// shadow never reports progress on its own.
		shadow.getWebChromeClient().onProgressChanged(web, 40);
		assertEquals("Loading: 40%", ((TextView) browser.findViewById(R.id.text)).getText().toString());
		assertEquals(40, ((ProgressBar) browser.findViewById(R.id.progress_bar)).getProgress());
		// Below 100 the web view stays hidden while the loading text and bar show the percentage.
		assertEquals(View.GONE, web.getVisibility());
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		// At 100 the web view must become visible; waitFor lets any change the page posted run
		// first.
		Jobs.waitFor(() -> web.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, browser.findViewById(R.id.loading_view).getVisibility());

		// An ordinary http resource must start no activity.
		shadow.getWebViewClient().onLoadResource(web, "http://v.youku.example/player.js");
		assertEquals(null, shadowOf(browser).getNextStartedActivity());
		// An ixmefen: resource must start UrlSchemeActivity with the unchanged URI as its data.
		shadow.getWebViewClient().onLoadResource(web, "ixmefen://entry/101/Night");
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals(UrlSchemeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Uri.parse("ixmefen://entry/101/Night"), next.getData());
	}

	/**
	 * Appends the label and then each value in array order; an empty array leaves just the label.
	 */
	private static void add(List<String> list, String title, JSONArray values) throws Exception {
		list.add(title);
		for (int i = 0; i < values.length(); i++) list.add(values.getString(i));
	}

	/** The shown views under v, depth first. */
	static List<View> shown(View v) {
		// A view is added only if isShown, but its children are still visited and then skipped by
		// their own check.
		List<View> out = new ArrayList<View>();
		if (v.isShown()) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shown(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** Launches the app and opens the entry with the given id from the home page's top 10. */
	static Activity openEntry(int id) throws Exception {
		// Each call launches a fresh home page, so the id must belong to an entry that the home
		// top list shows.
		Activity home = Jobs.launch();
		// The top list fills only once its task result arrives; clicking any earlier would find no
		// text.
		Jobs.waitFor(() -> !Jobs.texts(home.findViewById(R.id.top_10), R.id.name_text).isEmpty());
		// Entries are found by their shown cname, so if two entries share a cname the first in
		// tree order is opened.
		String name = server("/api/v1/base/entry?entry_id=" + id).getString("cname");
		clickable(text(home.findViewById(R.id.top_10), name)).performClick();
		Activity entry = Jobs.next(home);
		// The entry page loads in the background, so the caller gets it only once its panel
		// exists.
		Jobs.waitFor(() -> entry.findViewById(R.id.entry_panel) != null);
		return entry;
	}

	/** What the server replacement answers for a www.ixmefen.com path. */
	static JSONObject server(String path) throws Exception {
		// Started first so that the read below reaches the server replacement even when no page
		// has been launched.
		Jobs.server();
		// The whole body is read as UTF-8 and parsed as one JSON object, so an array answer
		// throws.
		try (InputStream in = new URL("http://www.ixmefen.com" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The view itself or the nearest parent that takes clicks. */
	static View clickable(View v) {
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		return v;
	}

	/** The first shown TextView under v with exactly this text, or null. */
	static View text(View v, String text) {
		// Matches only the exact text on a shown view, depth first, stopping at the first hit, so
		// among duplicates the earliest in the tree wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = text(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		// Callers click the result directly, so a missing text fails them with a
		// NullPointerException.
		return null;
	}
}
