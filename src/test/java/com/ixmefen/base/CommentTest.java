/*
 * Exercises the comment features with Robolectric against the comment API: image comments, the
 * entry's hot and latest lists with paging and avatars, posting, replies, sub-comment lists and
 * digging. The `pages` list is a hand-kept activity stack: open() pauses and stops the top page
 * around building a new one, follow() opens whatever the top page last started, and back() pops
 * finished pages and restarts the one below; closePages() destroys what is left after each test.
 * Expected rows are built from JSON read straight from the API with get(), then compared with the
 * rendered rows through rows(ListView) and waitRows(). Signing in goes through the app's own
 * sign-in page and is checked against User.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import com.ixmefen.app.ActivityManager;
import com.ixmefen.api.URLBuilder;
import com.ixmefen.user.User;
import com.ixmefen.utility.Global;
import com.ixmefen.utility.HttpWorker;
import com.ixmefen.widget.CommentListAdapter;
import com.ixmefen.widget.ImageGalleryAdapter;
import com.ixmefen.widget.MultiTouchImageView;
import com.ixmefen.widget.StarRatingControl;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	/**
	 * Base prefix for get() and session(); callers append paths with query strings.
	 */
	private static final String API = "http://www.ixmefen.com/api/v1/base/";

	/** The pages as Android stacks them: the page below pauses while another is on top and resumes when it finishes. */
	private final List<ActivityController<? extends Activity>> pages = new ArrayList<>();

	@After
	public void closePages() {
		// Jobs.settle runs first, then the pages are destroyed from the top down, so no page ends
		// while one above it is still alive.
		Jobs.settle();
		while (!pages.isEmpty()) {
			pages.remove(pages.size() - 1).pause().stop().destroy();
		}
	}

	// J17: the gallery's reply button lists the image's comments (id 10, image_id); "comment on" posts one
	@Test
	public void imageComments() throws Exception {
		Activity entry = openEntry(101);
		View images = shown(entry.getWindow().getDecorView(), "Images");
		// Climbs from the "Images" label to the nearest view with a click listener; if the label
		// itself has one, it is clicked directly.
		while (!images.hasOnClickListeners()) {
			images = (View) images.getParent();
		}
		images.performClick();
		// on a device the grid is laid out (cells of a quarter of its width) before a task result comes back
		CountDownLatch laidOut = Jobs.holdTasks();
		Activity grid = follow();
		laidOut.countDown();
		List<View> thumbs = new ArrayList<>();
		Jobs.waitFor(() -> {
			// The list is cleared on every poll because the condition runs many times and would
			// otherwise pile up views.
			thumbs.clear();
			views(grid.getWindow().getDecorView(), -1, thumbs);
			// Only visible ImageButtons count as thumbnails.
			thumbs.removeIf(v -> !(v instanceof ImageButton && v.isShown()));
			return !thumbs.isEmpty();
		});
		thumbs.get(0).performClick();
		Activity gallery = follow();
		Jobs.waitFor(() -> {
			// Each poll advances the main looper by the adapter's refresh delay, so the delayed
			// refresh can swap in the image view.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImageGalleryAdapter.REFRESH_DELAY));
			return ((Gallery) gallery.findViewById(R.id.gallery)).getSelectedView() instanceof MultiTouchImageView;
		});
		int image = new JSONObject(get("entry/images?entry_id=101&count=100000")).getJSONArray("results").getJSONObject(0).getInt("id");
		// The count on the reply button is read before opening the list, then compared with the
		// number of comments the API returns on its first page.
		String count = text(gallery.findViewById(R.id.replie));
		gallery.findViewById(R.id.replie).performClick();
		Activity list = follow();
		ListView lv = list.findViewById(R.id.list);
		JSONArray comments = new JSONObject(get("comment/list?image_id=" + image + "&sortorder=DESC")).getJSONArray("results");
		assertEquals(count, String.valueOf(comments.length()));
		waitRows(lv, rows(list, comments));

		signIn();
		list.findViewById(R.id.right).performClick();
		Activity page = follow();
		// Image comments carry no score, so the rating panel is gone.
		assertEquals(View.GONE, page.findViewById(R.id.rating_panel).getVisibility());
		String content = "J17 " + System.nanoTime();
		post(page, content);
		JSONArray now = new JSONObject(get("comment/list?image_id=" + image + "&sortorder=DESC")).getJSONArray("results");
		// With DESC order the new comment is first.
		assertEquals(content, now.getJSONObject(0).getString("contents"));
		waitRows(lv, rows(list, now));
		// The gallery's reply count is refreshed once the comment page closes.
		assertEquals(String.valueOf(now.length()), text(gallery.findViewById(R.id.replie)));
	}

	// J18: hot comments and the latest comments, 10 a page with "more", with avatars
	@Test
	public void entryCommentsShowHotAndLatestPages() throws Exception {
		Activity entry = openEntry(101);
		commentsPanel(entry).performClick();
		Activity list = follow();
		ListView lv = list.findViewById(R.id.list);
		// The footer holds a Button while "more" is offered.
		Jobs.waitFor(() -> footer(lv) instanceof android.widget.Button);
		JSONArray hot = new JSONArray(get("comment/hotlist?entry_id=101"));
		JSONObject page1 = new JSONObject(get("comment/list?entry_id=101&sortorder=DESC"));
		// Page 2 is fetched from the API before "more" is clicked, so the expected rows match what
		// the app loads.
		JSONObject page2 = new JSONObject(get("comment/list?entry_id=101&page=2&sortorder=DESC"));
		assertEquals(list.getString(R.string.more), text(footer(lv)));
		assertEquals(10, page1.getJSONArray("results").length());
		footer(lv).performClick();
		List<String> want = new ArrayList<>();
		// The hot label is trimmed because text() trims what it reads.
		want.add(list.getString(R.string.hot).trim());
		want.addAll(rows(list, hot));
		want.add(list.getString(R.string.up_to_the_minute));
		want.addAll(rows(list, page1.getJSONArray("results")));
		want.addAll(rows(list, page2.getJSONArray("results")));
		waitRows(lv, want);
		// Once page 2 has loaded, the footer reads no_more followed by the comment string.
		assertEquals(list.getString(R.string.no_more) + list.getString(R.string.comment), text(footer(lv)));

		// a shown row's avatar loads half a second after it shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Jobs.waitFor(() -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				ImageView avatar = lv.getChildAt(i).findViewById(R.id.avatar);
				// Any avatar not created from default_head proves a real image loaded.
				if (avatar != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.default_head) {
					return true;
				}
			}
			return false;
		});
		// scrolled to a member without an avatar: every shown row's avatar loads and is kept, the default head for that one
		JSONArray latest = page1.getJSONArray("results");
		// Scrolls to the first latest comment whose member has an empty avatar; row() does the
		// scrolling.
		for (int i = 0; i < latest.length(); i++) {
			if (latest.getJSONObject(i).getJSONObject("member").getString("avatar").isEmpty()) {
				row(lv, latest.getJSONObject(i).getString("contents"));
				break;
			}
		}
		// The list page is an ActivityManager.Activity, whose image arrays hold the loaded avatars
		// under the adapter's two keys.
		ActivityManager.Activity page = (ActivityManager.Activity) list;
		Jobs.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommentListAdapter.AVATAR_LOAD_DELAY));
			List<Object> kept = new ArrayList<>();
			for (int i = 0; i < lv.getCount(); i++) {
				// For each list position, both arrays' entries are gathered; every shown avatar's
				// drawable must be one of them.
				kept.add(page.getImageArray(CommentListAdapter.IMAGE_ARRAY_KEY).get(i));
				kept.add(page.getImageArray(CommentListAdapter.TOP_10_IMAGE_ARRAY_KEY).get(i));
			}
			for (int i = 0; i < lv.getChildCount(); i++) {
				ImageView avatar = lv.getChildAt(i).findViewById(R.id.avatar);
				if (avatar != null && !kept.contains(avatar.getDrawable())) {
					return false;
				}
			}
			return true;
		});

		// scrolled down to the latest comments (below the header, the two labels and the hot ones), theirs load too
		List<String> withAvatar = new ArrayList<>();
		for (JSONArray results : new JSONArray[] { page1.getJSONArray("results"), page2.getJSONArray("results") }) {
			for (int i = 0; i < results.length(); i++) {
				JSONObject member = results.getJSONObject(i).getJSONObject("member");
				if (!member.getString("avatar").isEmpty()) {
					withAvatar.add(member.getString("name"));
				}
			}
		}
		// Scrolls to the last position so the latest comments are on screen.
		lv.setSelection(lv.getCount() - 1);
		Jobs.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			int loaded = 0;
			for (int i = 0; i < lv.getChildCount(); i++) {
				View v = lv.getChildAt(i);
				// Positions above hot.length() + 2 are latest rows: with 3 hot comments the header
				// is 0, the hot label 1, hot rows 2 to 4 and the latest label 5, so rows from 6
				// are checked.
				if (lv.getFirstVisiblePosition() + i > hot.length() + 2 && v.findViewById(R.id.avatar) != null && withAvatar.contains(text(v.findViewById(R.id.name_text)))) {
					if (shadowOf(((ImageView) v.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId() == R.drawable.default_head) {
						return false;
					}
					loaded++;
				}
			}
			// Passes only when no checked row still shows the default head and at least one was
			// checked.
			return loaded > 0;
		});
	}

	// J18, J17, J21: a later page that fails leaves a retry button in the footer, which waits for a tap (once the
	// list end is shown the footer's "more" is clicked by itself, the retry not) and then loads the page
	@Test
	public void failedLaterPageWaitsForRetryTap() throws Exception {
		// Entry 101's list is opened and loaded before a later page is made to fail.
		ListView lv = openList(101);
		failedPageWaitsForTap(lv);
		Activity list = pages.get(1).get();
		List<String> want = new ArrayList<>();
		want.add(list.getString(R.string.hot).trim());
		want.addAll(rows(list, new JSONArray(get("comment/hotlist?entry_id=101"))));
		want.add(list.getString(R.string.up_to_the_minute));
		// After the retry tap, both pages follow the hot section.
		want.addAll(rows(list, pages("entry_id=101")));
		waitRows(lv, want);

		// an image's comments and a comment's replies, 11 of each: two pages
		signIn();
		// 11 of each give a full first page of 10 and one comment on page 2, so a later page
		// exists.
		for (int i = 0; i < 11; i++) {
			create("entry_id=301&image_id=1008&content=J17+" + i);
			create("entry_id=301&parent_comment_id=21&content=J21+" + i);
		}
		// The image comment list is opened directly with its entry and image ids.
		Activity images = open(ImageCommentListActivity.class, new Intent().putExtra("entryID", 301).putExtra(ImageCommentListActivity.PARAM_IMAGE_ID, 1008)
				.putExtra("titleText", "").putExtra("backText", "Back"));
		lv = images.findViewById(R.id.list);
		failedPageWaitsForTap(lv);
		waitRows(lv, rows(images, pages("image_id=1008")));

		lv = openList(301);
		// Clicking the row of comment 21 starts its reply list, which follow() opens.
		row(lv, new JSONObject(get("comment?comment_id=21")).getString("contents")).performClick();
		Activity sub = follow();
		lv = sub.findViewById(R.id.list);
		failedPageWaitsForTap(lv);
		waitRows(lv, rows(sub, pages("parent_comment_id=21&subcomments=1")));
	}

	/**
	 * Taps "more" while the comment lists' URL (id 10) points at a path the server does not serve: the retry button
	 * stays in the footer while the list end is shown and redrawn; then, the server back, taps it.
	 */
	private static void failedPageWaitsForTap(ListView lv) throws Exception {
		String more = lv.getContext().getString(R.string.more), retry = lv.getContext().getString(R.string.load_failed_retry);
		// The first page must have loaded, with "more" in the footer, before the URL is
		// redirected.
		Jobs.waitFor(() -> more.equals(text(footer(lv))));
		// Only while this block runs does URL id 10 point at an unserved path; closing it restores
		// the URL before the final tap.
		try (AutoCloseable unserved = Jobs.pointUrl(10, "http://www.ixmefen.com/unknown?%s")) {
			footer(lv).performClick();
			Jobs.waitFor(() -> retry.equals(text(footer(lv))));
			// Three rounds of scrolling to the end and redrawing: the footer must keep the retry
			// text, showing the list end does not tap retry by itself.
			for (int i = 0; i < 3; i++) {
				lv.setSelection(lv.getCount() - 1);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				assertEquals(retry, text(footer(lv)));
				Jobs.settle();
			}
		}
		// With the URL restored, this tap reloads the page; callers check the rows with waitRows.
		footer(lv).performClick();
	}

	/** Both pages of a comment list (10 a page) from the server. */
	private static JSONArray pages(String query) throws Exception {
		JSONArray all = new JSONArray();
		// Pages 1 and 2 are appended in order, newest first.
		for (int page = 1; page <= 2; page++) {
			JSONArray results = new JSONObject(get("comment/list?" + query + "&page=" + page + "&sortorder=DESC")).getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				all.put(results.get(i));
			}
		}
		return all;
	}

	/** Posts a comment as the signed-in member (CreateComment, id 16). */
	private static void create(String form) throws Exception {
		StringEntity entity = new StringEntity(form, "UTF-8");
		// The body is sent as a URL-encoded form, and an empty "error" field in the reply counts
		// as success.
		entity.setContentType("application/x-www-form-urlencoded");
		assertEquals("", new JSONObject(HttpWorker.HttpResponseToCABuff(HttpWorker.Execute("POST", URLBuilder.buildCreateCommentURL(null), entity, true)).toString()).getString("error"));
	}

	// J19: signed out, "comment on" asks to sign in first; then post a comment with a score; an empty text only shows the dialog
	@Test
	public void postCommentWithScore() throws Exception {
		Activity entry = openEntry(304);
		// Signed out, "comment on" must ask to sign in first.
		if (User.getInstance().isActive()) {
			User.getInstance().doSignOut();
		}
		// Entry 304 must start with no comments; both the empty-text check and the count below
		// depend on it.
		assertEquals(0, new JSONObject(get("entry?entry_id=304")).getInt("comments"));
		entry.findViewById(R.id.comment_on).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The sign-in page is opened from the prompt; after sign-in the comment page is started,
		// and follow() opens it next.
		signIn(follow());
		Activity page = follow();
		assertEquals(View.VISIBLE, page.findViewById(R.id.rating_panel).getVisibility());

		page.findViewById(R.id.right).performClick();
		// Committing empty text only shows this dialog; the count below proves nothing was posted.
		assertEquals(page.getString(R.string.no_content_is_disallowable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(0, new JSONObject(get("entry?entry_id=304")).getInt("comments"));

		String content = "J19 " + System.nanoTime();
		((StarRatingControl) page.findViewById(R.id.star_rating)).setRating(8);
		post(page, content);

		JSONObject mine = new JSONObject(get("comment/list?entry_id=304&sortorder=DESC")).getJSONArray("results").getJSONObject(0);
		assertEquals(content, mine.getString("contents"));
		assertEquals(User.getInstance().getSignInName(), mine.getJSONObject("member").getString("name"));
		assertEquals(4, mine.getInt("score"));
		assertEquals("doing", mine.getString("review_status"));
		// The collection is per member, so it is read with the signed-in session.
		JSONObject collection = new JSONObject(session("collection?entry_id=304"));
		assertEquals("doing", collection.getString("status"));
		assertEquals(4, collection.getInt("score"));

		View panel = commentsPanel(entry);
		assertEquals(Arrays.asList("Total 1 comments"), Jobs.texts(panel, R.id.num_text));
		assertEquals(Arrays.asList(content), Jobs.texts(panel, R.id.text));
		panel.performClick();
		Activity list = follow();
		ListView lv = list.findViewById(R.id.list);
		// No hot label is expected, only the latest label and the new row with zero counts.
		waitRows(lv, Arrays.asList(list.getString(R.string.up_to_the_minute), User.getInstance().getSignInName() + "|" + content + "|Like|Dislike|Reply"));

		// the list, once closed, is told of no later comment: it keeps the rows it showed
		List<String> shown = rows(lv);
		list.findViewById(R.id.left).performClick();
		back();
		ListView again = openList(-1);
		// The view at adapter position 0 of the reopened list is clicked, starting the comment
		// page that follow() opens.
		again.getAdapter().getView(0, null, again).performClick();
		post(follow(), "J19 " + System.nanoTime());
		assertEquals(shown, rows(lv));
	}

	// J20: reply to a comment from the list: CreateComment with the parent id, the reply count rises
	@Test
	public void replyToComment() throws Exception {
		ListView lv = openList(201);
		signIn();
		JSONObject parent = new JSONObject(get("comment?comment_id=20"));
		// The reply count before replying; it must rise by exactly one.
		int replies = parent.getInt("replies");
		row(lv, parent.getString("contents")).findViewById(R.id.replie).performClick();
		Activity page = follow();
		// Replies carry no score, so the rating panel is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.rating_panel).getVisibility());
		String content = "J20 " + System.nanoTime();
		post(page, content);

		assertEquals(replies + 1, new JSONObject(get("comment?comment_id=20")).getInt("replies"));
		JSONObject mine = new JSONObject(get("comment/list?parent_comment_id=20&sortorder=DESC")).getJSONArray("results").getJSONObject(0);
		assertEquals(content, mine.getString("contents"));
		View row = row(lv, parent.getString("contents"));
		// The reply label now shows the new count in brackets.
		assertEquals(page.getString(R.string.replie) + "[" + (replies + 1) + "]", text(row.findViewById(R.id.replie)));
		assertTrue(row.isClickable());
	}

	// J21: a comment with replies opens its replies (id 10 with parent_comment_id and subcomments=1); a reply there goes to the same parent
	@Test
	public void repliesOfComment() throws Exception {
		ListView lv = openList(101);
		JSONObject parent = new JSONObject(get("comment?comment_id=1"));
		row(lv, parent.getString("contents")).performClick();
		Activity sub = follow();
		ListView slv = sub.findViewById(R.id.list);
		JSONArray replies = new JSONObject(get("comment/list?parent_comment_id=1&subcomments=1&sortorder=DESC")).getJSONArray("results");
		waitRows(slv, rows(sub, replies));
		// Adapter position 0 is the header, which renders the parent comment in the same
		// name|content|buttons form as a row.
		assertEquals(rows(sub, new JSONArray().put(parent)).get(0), row((View) ((HeaderViewListAdapter) slv.getAdapter()).getView(0, null, slv)));

		signIn();
		JSONObject first = replies.getJSONObject(0);
		row(slv, first.getString("contents")).findViewById(R.id.replie).performClick();
		Activity page = follow();
		// The reply text is prefilled with the reply label, a space, the member's name and ": ".
		String prefill = sub.getString(R.string.replie) + " " + first.getJSONObject("member").getString("name") + ": ";
		assertEquals(prefill, ((EditText) page.findViewById(R.id.edit)).getText().toString());
		post(page, prefill + "J21 " + System.nanoTime());
		JSONArray now = new JSONObject(get("comment/list?parent_comment_id=1&subcomments=1&sortorder=DESC")).getJSONArray("results");
		assertEquals(replies.length() + 1, now.length());
		waitRows(slv, rows(sub, now));
		String header = rows(sub, new JSONArray().put(new JSONObject(get("comment?comment_id=1")))).get(0);
		assertEquals(header, row((View) ((HeaderViewListAdapter) slv.getAdapter()).getView(0, null, slv)));

		// the app's process killed: the page comes back from its saved state, the static slot empty
		Bundle saved = new Bundle();
		// Saves the state, then destroys the page and empties the static slot, so the rebuilt page
		// has only its intent and the saved bundle.
		pages.remove(pages.size() - 1).pause().saveInstanceState(saved).stop().destroy();
		Global.s_transferCommentInfo = null;
		// The page is rebuilt from its old intent and the saved bundle and pushed so closePages()
		// destroys it.
		ActivityController<SubCommentListActivity> again = Robolectric.buildActivity(SubCommentListActivity.class, sub.getIntent()).setup(saved);
		pages.add(again);
		ListView alv = again.get().findViewById(R.id.list);
		waitRows(alv, rows(sub, now));
		assertEquals(header, row((View) ((HeaderViewListAdapter) alv.getAdapter()).getView(0, null, alv)));
	}

	// J22: dig one comment up and another down (DigComment id 17)
	@Test
	public void digCommentsUpAndDown() throws Exception {
		ListView lv = openList(201);
		signIn();
		JSONObject up = new JSONObject(get("comment?comment_id=19")), down = new JSONObject(get("comment?comment_id=20"));
		View upRow = row(lv, up.getString("contents")), downRow = row(lv, down.getString("contents"));
		upRow.findViewById(R.id.dig_up).performClick();
		downRow.findViewById(R.id.dig_down).performClick();
		// The up count rises by one immediately in the row.
		assertEquals("Like[" + (up.getInt("digups") + 1) + "]", text(upRow.findViewById(R.id.dig_up)));
		// Dig-down counts are kept as negative numbers, so one dig lowers them: -2 becomes -3,
		// shown as "Dislike[-3]".
		assertEquals("Dislike[" + (down.getInt("digdowns") - 1) + "]", text(downRow.findViewById(R.id.dig_down)));
		// After one dig, both buttons of each row are disabled.
		for (View v : new View[] { upRow.findViewById(R.id.dig_up), upRow.findViewById(R.id.dig_down), downRow.findViewById(R.id.dig_up), downRow.findViewById(R.id.dig_down) }) {
			assertTrue(!v.isEnabled());
		}
		// The server's counts are polled, since the digs reach it only after the row has already
		// changed.
		Jobs.waitFor(() -> {
			try {
				return new JSONObject(get("comment?comment_id=20")).getInt("digdowns") == down.getInt("digdowns") - 1
						&& new JSONObject(get("comment?comment_id=19")).getInt("digups") == up.getInt("digups") + 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// the list opened again shows the server's counts, the buttons still off
		pages.get(pages.size() - 1).get().findViewById(R.id.left).performClick();
		back();
		ListView again = openList(-1);
		List<String> shown = rows(again);
		// The reopened list's rows match the server's current counts for both comments.
		assertTrue(shown.containsAll(rows(pages.get(0).get(), new JSONArray().put(new JSONObject(get("comment?comment_id=19"))).put(new JSONObject(get("comment?comment_id=20"))))));
		assertTrue(!row(again, up.getString("contents")).findViewById(R.id.dig_down).isEnabled());
	}

	/** What rows made from the server's comments show: name, content and the three buttons. */
	private static List<String> rows(Activity a, JSONArray comments) throws Exception {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			// A count is shown in brackets only when non-zero in its direction: digups above 0,
			// digdowns below 0, replies above 0; otherwise the plain label.
			String up = a.getString(R.string.dig_up), down = a.getString(R.string.dig_down), reply = a.getString(R.string.replie);
			out.add(c.getJSONObject("member").getString("name") + "|" + c.getString("contents")
					+ "|" + (c.getInt("digups") > 0 ? up + "[" + c.getInt("digups") + "]" : up)
					+ "|" + (c.getInt("digdowns") < 0 ? down + "[" + c.getInt("digdowns") + "]" : down)
					+ "|" + (c.getInt("replies") > 0 ? reply + "[" + c.getInt("replies") + "]" : reply));
		}
		return out;
	}

	/** The rows of a comment list as the user sees them scrolling down: labels, then name|content|buttons. */
	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<>();
		// The wrapped adapter skips the header and footer; rows without R.id.item are section
		// labels, read as plain text.
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			if (v.findViewById(R.id.item) == null) {
				out.add(text(v));
			} else {
				out.add(row(v));
			}
		}
		return out;
	}

	/** Waits until the list has loaded (its footer holds "more" or "no more") and shows these rows. */
	private static void waitRows(ListView lv, List<String> want) {
		try {
			// Button extends TextView, so this condition holds for both "more" and "no more".
			Jobs.waitFor(() -> footer(lv) instanceof TextView && rows(lv).equals(want));
		} catch (AssertionError e) {
			// On timeout, assertEquals reports a readable diff of wanted and shown rows; the
			// rethrow covers the case where they matched.
			assertEquals(want, rows(lv));
			throw e;
		}
	}

	/** The shown row of the first comment with this content, the list scrolled to it. */
	private static View row(ListView lv, String content) {
		for (int pos = 0; pos < lv.getCount(); pos++) {
			// Each position is selected and the looper idled so the rows around it are laid out
			// before the children are searched.
			lv.setSelection(pos);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (int i = 0; i < lv.getChildCount(); i++) {
				View v = lv.getChildAt(i);
				if (v.findViewById(R.id.item) != null && text(v.findViewById(R.id.text)).equals(content)) {
					return v;
				}
			}
		}
		throw new AssertionError("no row " + content);
	}

	private static String row(View v) {
		// Same name|content|up|down|reply form that rows(Activity, JSONArray) builds.
		return text(v.findViewById(R.id.name_text)) + "|" + text(v.findViewById(R.id.text)) + "|" + text(v.findViewById(R.id.dig_up))
				+ "|" + text(v.findViewById(R.id.dig_down)) + "|" + text(v.findViewById(R.id.replie));
	}

	/** Types the text on the comment page and commits it: the toast, the page closes. */
	private void post(Activity page, String content) {
		((EditText) page.findViewById(R.id.edit)).setText(content);
		// Clearing old toasts keeps a toast from an earlier post from satisfying the wait.
		ShadowToast.reset();
		page.findViewById(R.id.right).performClick();
		// Both the page finishing and the toast are needed before back() pops the page.
		Jobs.waitFor(() -> page.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
		back();
		assertEquals(page.getString(R.string.commit_successfully), ShadowToast.getTextOfLatestToast());
	}

	/** The entry's comment list from its entry page (id -1: the entry page on top). */
	private ListView openList(int entryID) throws Exception {
		// Id -1 reuses the entry page already on top instead of opening a new one.
		Activity entry = entryID < 0 ? pages.get(pages.size() - 1).get() : openEntry(entryID);
		commentsPanel(entry).performClick();
		ListView lv = follow().findViewById(R.id.list);
		// Waits for the first page to load, with "more" or "no more" in the footer.
		Jobs.waitFor(() -> footer(lv) instanceof TextView);
		return lv;
	}

	private static View footer(ListView lv) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
		if (a == null || a.getFootersCount() == 0) {
			return null;
		}
		// The footer is the last adapter position; its first child is the "more" button or the end
		// text, and an empty footer gives null.
		ViewGroup f = (ViewGroup) a.getView(a.getCount() - 1, null, lv);
		return f.getChildCount() == 0 ? null : f.getChildAt(0);
	}

	private static String text(View v) {
		// Hidden views read as "", and text is trimmed so labels with spaces compare equal.
		return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString().trim() : "";
	}

	/** Signs in as tester on the sign-in page over the top page (each test's app has a new cookie store: sign out first). */
	private void signIn() throws Exception {
		// Signs out first so the sign-in page always does a fresh sign-in.
		if (User.getInstance().isActive()) {
			User.getInstance().doSignOut();
		}
		signIn(open(SignActivity.class, new Intent().putExtra("titleText", "Sign in").putExtra("backText", "Back")));
	}

	private void signIn(Activity sign) throws Exception {
		((EditText) sign.findViewById(R.id.account)).setText("tester");
		((EditText) sign.findViewById(R.id.password)).setText("secret123");
		sign.findViewById(R.id.right).performClick();
		Jobs.waitFor(() -> sign.isFinishing());
		// The sign-in page finishes itself; back() pops it and resumes the page below.
		back();
		assertTrue(User.getInstance().isActive());
	}

	/** The app's GET with its cookies (the signed-in session). */
	private static String session(String path) throws Exception {
		// true makes this GET carry the app's cookies, unlike get().
		HttpResponse r = HttpWorker.Execute("GET", API + path, true);
		return HttpWorker.HttpResponseToCABuff(r).toString();
	}

	private Activity openEntry(int id) throws Exception {
		Activity entry = open(EntryActivity.class, new Intent().putExtra("entryID", id).putExtra("titleText", "entry " + id).putExtra("backText", "home"));
		Jobs.waitFor(() -> {
			try {
				// commentsPanel throws until the panel's count has been filled in, so an
				// AssertionError here means "not yet".
				commentsPanel(entry);
				return true;
			} catch (AssertionError e) {
				return false;
			}
		});
		return entry;
	}

	/** The entry page's comments panel (the one whose count ends with the comment unit). */
	private static View commentsPanel(Activity entry) {
		List<View> found = new ArrayList<>();
		views(entry.getWindow().getDecorView(), R.id.num_text, found);
		for (View v : found) {
			// The comments panel is the grandparent of the num_text whose text ends with
			// comment_unit, which tells it apart from other panels with a num_text.
			if (((TextView) v).getText().toString().endsWith(entry.getString(R.string.comment_unit))) {
				return (View) v.getParent().getParent();
			}
		}
		throw new AssertionError("no comments panel");
	}

	/** The first shown TextView with this text. */
	private static View shown(View root, String text) {
		List<View> all = new ArrayList<>();
		views(root, -1, all);
		for (View v : all) {
			if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The views with this id (-1: all) under v. */
	private static void views(View v, int id, List<View> out) {
		// With -1 every view is collected, in depth-first order.
		if (id == -1 || v.getId() == id) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), id, out);
			}
		}
	}

	private static String get(String path) throws Exception {
		// The \A delimiter makes the whole body one token; this plain connection sends no cookies.
		try (InputStream in = new URL(API + path).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
			return s.useDelimiter("\\A").next();
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		Jobs.server();
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		// As on a device, the top page pauses before the new one is created and stops after it is
		// resumed.
		if (!pages.isEmpty()) {
			pages.get(pages.size() - 1).pause();
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		if (!pages.isEmpty()) {
			pages.get(pages.size() - 1).stop();
		}
		pages.add(c);
		return c.get();
	}

	/** Closes the finished pages on top; the page below comes back. */
	private void back() {
		// Pops every finished page from the top down, restarting each page below so its restart
		// and resume run.
		while (!pages.isEmpty() && pages.get(pages.size() - 1).get().isFinishing()) {
			pages.remove(pages.size() - 1).pause().stop().destroy();
			if (!pages.isEmpty()) {
				pages.get(pages.size() - 1).restart().resume();
			}
		}
		Jobs.waitFor(() -> true);
	}

	/** Opens the page the top page last started. */
	private Activity follow() throws Exception {
		// Idling first records any start posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The intent is taken off the top page's queue, so a start is followed only once.
		Intent intent = shadowOf(pages.get(pages.size() - 1).get()).getNextStartedActivity();
		assertTrue("no page started", intent != null);
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}
}
