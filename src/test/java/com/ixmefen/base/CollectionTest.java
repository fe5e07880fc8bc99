/*
 * Checks the entry page's collect panel and the my-collections page in Robolectric, comparing what
 * the UI shows with what the server reports through server(). Each test registers a fresh member
 * through AccountTest, opens entries with entry(), clicks the panel's buttons and then polls with
 * Jobs.waitFor until the panel's status text changes. A score or comment goes through comment():
 * it opens the page the entry started, pauses and stops the entry, commits, and restarts the entry
 * so that its resume path runs. The static helpers are shared, with the same activity and view
 * lookups reused across all tests.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixmefen.api.URLBuilder;
import com.ixmefen.user.User;
import com.ixmefen.utility.HttpWorker;
import com.ixmefen.widget.MyCollectionsPagerAdapter;
import com.ixmefen.widget.StarRatingControl;
import com.ixmefen.widget.StarRatingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J23-J26 the collect panel of an entry page, J27 my collections, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
	@After
	public void settle() {
		// Runs after every test, so whatever Jobs.settle waits for or clears is done before the
		// next test builds its activities.
		Jobs.settle();
	}

	@Test
	public void panelShowsTipSignedOutThenStateAfterSignIn() throws Exception {
		// The returned name is kept because the member is signed out next and must sign in again
		// with it.
		String name = AccountTest.registerNew();
		AccountTest.signedOutHome();
		Activity entry = entry(102).get();
		View panel = panel(entry);
		// Signed out, the panel shows only the tip, so its text equals the not_collected string.
		assertEquals(entry.getString(R.string.not_collected), text(panel, R.id.tip_text));
		// "want" while signed out: the sign-in prompt, then the sign-in page; the click is kept
		panel.findViewById(R.id.wish).performClick();
		// The positive button of the sign-in prompt starts the sign-in page; idling the main
		// looper lets that start be recorded before Jobs.next reads it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Recording starts before sign-in, so `sent` holds only the requests made from sign-in on,
		// including the collection fetch that follows it.
		List<String> sent = AccountTest.record();
		AccountTest.signIn(Jobs.next(entry), name, AccountTest.PASSWORD);
		// The status only reaches "I" + status_wish if the "want" click made while signed out is
		// carried out after sign-in.
		Jobs.waitFor(() -> status(panel).equals(entry.getString(R.string.I) + entry.getString(R.string.status_wish)));
		assertTrue(sent.contains("GET /api/v1/base/collection"));
		assertEquals("wish", server(102).getString("status"));
	}

	@Test
	public void wishDoingDidAndRemove() throws Exception {
		AccountTest.registerNew();
		// The controller is kept, not just the activity, because comment() must pause, stop and
		// restart this entry page.
		ActivityController<EntryActivity> c = entry(201);
		Activity entry = c.get();
		View panel = panel(entry);
		// J24 want
		panel.findViewById(R.id.wish).performClick();
		Jobs.waitFor(() -> status(panel).equals(entry.getString(R.string.I) + entry.getString(R.string.status_wish)));
		assertEquals("wish", server(201).getString("status"));
		// J25 doing with score and comment
		String comment = "watching " + AccountTest.unique();
		panel.findViewById(R.id.doing).performClick();
		// The control's rating is twice the server's score: 8 here is stored as 4, and 10 below is
		// stored as 5, while the panel's star view shows the unhalved 8.
		comment(c, 8, comment);
		Jobs.waitFor(() -> status(panel).equals(entry.getString(R.string.I) + entry.getString(R.string.status_doing)));
		assertEquals(8f, ((StarRatingView) panel.findViewById(R.id.star_rating)).getRating(), 0f);
		JSONObject state = server(201);
		assertEquals("doing", state.getString("status"));
		assertEquals(4, state.getInt("score"));
		assertTrue(comments(201).contains(comment));
		// J25 did, score only
		panel.findViewById(R.id.did).performClick();
		// An empty text commits a score with no comment.
		comment(c, 10, "");
		Jobs.waitFor(() -> status(panel).equals(entry.getString(R.string.I) + entry.getString(R.string.status_did)));
		assertEquals(5, server(201).getInt("score"));
		// J26 remove
		panel.findViewById(R.id.remove).performClick();
		// After removal the status text is hidden and the tip comes back; the server then holds an
		// empty status string.
		Jobs.waitFor(() -> panel.findViewById(R.id.tip_text).isShown());
		assertEquals(entry.getString(R.string.not_collected), text(panel, R.id.tip_text));
		assertEquals("", server(201).getString("status"));
	}

	@Test
	public void myCollectionsListTabsAndFollowChanges() throws Exception {
		AccountTest.registerNew();
		// Both entries are wished one at a time; the loop waits for each panel's status before
		// opening the next entry.
		for (int id : new int[] { 101, 201 }) {
			View panel = panel(entry(id).get());
			panel.findViewById(R.id.wish).performClick();
			Jobs.waitFor(() -> !status(panel).isEmpty());
		}
		Activity home = Jobs.launch();
		// The my_wish button is found by its label inside the home page's catalog list.
		AccountTest.button(home.findViewById(R.id.catalog_list), home.getString(R.string.my_wish)).performClick();
		// open() builds the activity that the click started and keeps its controller for the pause
		// and restart below.
		ActivityController<Activity> mc = open(home);
		Activity my = mc.get();
		RadioGroup tabs = (RadioGroup) my.findViewById(R.id.tab_bar);
		// The tab bar has four children; only the first three tabs are checked.
		assertEquals(4, tabs.getChildCount());
		// Movie, Teleplay, Cartoon
		assertEquals(List.of("暗夜守卫"), names(my, 0));
		tabs.getChildAt(1).performClick();
		assertEquals(List.of("宫廷往事"), names(my, 1));
		tabs.getChildAt(2).performClick();
		// names() also returns once the empty tab's R.id.text appears, so an empty list means the
		// tab loaded with no items.
		assertEquals(List.of(), names(my, 2));
		// an item opens its entry page; marking it "did" there drops it from the wish list
		tabs.getChildAt(1).performClick();
		page(my, 1).findViewById(R.id.item).performClick();
		// My collections is paused and stopped as if covered by the entry page the item click
		// started.
		mc.pause().stop();
		ActivityController<Activity> ec = open(my);
		View panel = panel(ec.get());
		Jobs.waitFor(() -> !status(panel).isEmpty());
		panel.findViewById(R.id.did).performClick();
		// Rating 0 with empty text commits the "did" status.
		comment(ec, 0, "");
		assertEquals("did", server(201).getString("status"));
		// Coming back to my collections, tab 1 no longer lists the entry, so the list is rebuilt
		// from the server on return.
		mc.restart().resume();
		assertEquals(List.of(), names(my, 1));
		// the empty Cartoon tab's last row opens that catalog's page, as the home page's catalog button does
		tabs.getChildAt(2).performClick();
		// The empty tab's page holds a "Browse Cartoon now" button, found by its label.
		AccountTest.button(page(my, 2), "Browse Cartoon now").performClick();
		View cartoon = Jobs.next(my).getWindow().getDecorView();
		assertEquals("Cartoon", text(cartoon, R.id.center));
		// The catalog page's back text is the my_wish label of the page that opened it.
		assertEquals(my.getString(R.string.my_wish), text(cartoon, R.id.left));
		// The top-10 names load asynchronously, so the exact list is compared only once it is
		// non-empty.
		Jobs.waitFor(() -> !Jobs.texts(cartoon.findViewById(R.id.top_10), R.id.name_text).isEmpty());
		assertEquals(List.of("海贼奇航", "玩具物语", "喜羊羊", "神猴传说"), Jobs.texts(cartoon.findViewById(R.id.top_10), R.id.name_text));
	}

	@Test
	public void expiredSessionShowsRetryAndTheAppGoesOn() throws Exception {
		AccountTest.registerNew();
		// the server ends the session (as when it expires); the app still holds it
		HttpWorker.HttpResponseToCABuff(HttpWorker.Execute("POST", URLBuilder.buildSignOutURL(), (HttpEntity) null, true));
		Activity home = Jobs.launch();
		AccountTest.button(home.findViewById(R.id.catalog_list), home.getString(R.string.my_wish)).performClick();
		Activity my = Jobs.next(home);
		String retry = my.getString(R.string.load_failed_retry);
		// The first tab's page shows the retry button instead of items once the request fails.
		Jobs.waitFor(() -> AccountTest.button(page(my, 0), retry) != null);
		AccountTest.button(page(my, 0), retry).performClick();
		// Tapping retry gets a second error reply, and the retry button shows again.
		Jobs.waitFor(() -> AccountTest.button(page(my, 0), retry) != null);
		// after two error replies the app still reaches the server
		View panel = panel(entry(103).get());
		// The entry page opened after both failures still loads its panel and shows the retry
		// button there.
		assertTrue(panel.findViewById(R.id.retry).isShown());
	}

	/** Opens the entry page as its callers do (EntryActivity with entryID) and waits for the collect panel. */
	static ActivityController<EntryActivity> entry(int id) {
		Intent intent = new Intent().putExtra("entryID", id).putExtra("titleText", "entry").putExtra("backText", "back");
		// setup() takes the activity through create, start and resume, so the panel may already
		// exist when it returns.
		ActivityController<EntryActivity> c = Robolectric.buildActivity(EntryActivity.class, intent).setup();
		// The panel can be null until the entry's layout is in place; both waits are needed before
		// callers touch its buttons.
		Jobs.waitFor(() -> panel(c.get()) != null);
		// Callers rely on the panel having finished loading, since status() and tip_text are only
		// meaningful once the loading view is no longer visible.
		Jobs.waitFor(() -> panel(c.get()).findViewById(R.id.loading).getVisibility() != View.VISIBLE);
		return c;
	}

	/** Starts the activity that the given one started, keeping its controller. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> open(Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started activity
		// can be opened once; with none started this throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** On the comment page the panel opened: score, text, commit; the page closes, the entry page comes back. */
	static void comment(ActivityController<? extends Activity> entry, int rating, String text) throws Exception {
		// The page is built before the entry is paused, so the entry is still resumed while the
		// new page is created.
		Activity page = open(entry.get()).get();
		entry.pause().stop();
		((StarRatingControl) page.findViewById(R.id.star_rating)).setRating(rating);
		((EditText) page.findViewById(R.id.edit)).setText(text);
		page.findViewById(R.id.right).performClick();
		// The commit finishes the page; only then is the entry restarted and resumed.
		Jobs.waitFor(() -> page.isFinishing());
		entry.restart().resume();
	}

	/** Names in a tab of my collections, once loaded. */
	static List<String> names(Activity my, int tab) {
		View page = page(my, tab);
		// A tab has loaded when it shows either an item or the empty-state text.
		Jobs.waitFor(() -> page.findViewById(R.id.item) != null || page.findViewById(R.id.text) != null);
		List<String> names = new ArrayList<String>();
		collect(page, names);
		return names;
	}

	static View page(Activity my, int tab) {
		// The pager adapter keeps a view per tab, read by its index.
		return ((MyCollectionsPagerAdapter) ((ViewPager) my.findViewById(R.id.view_pager)).getAdapter()).getPageView(tab);
	}

	/**
	 * Depth-first in child order, so names come out in the order the rows are laid out.
	 */
	private static void collect(View v, List<String> out) {
		if (v.getId() == R.id.name_text) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static View panel(Activity entry) {
		return entry.findViewById(R.id.collect_panel);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String status(View panel) {
		// A hidden status yields "", which the callers' waits use to mean "not collected yet".
		return panel.findViewById(R.id.status_text).isShown() ? text(panel, R.id.status_text) : "";
	}

	/** The collection state the server holds for the signed-in member (FetchCollection's URL, the shared store). */
	static JSONObject server(int entryID) {
		HttpResponse response = HttpWorker.Execute("GET", URLBuilder.buildCollectionURL(entryID), true);
		// A null response is reported as a missing session, which is how an ended session shows up
		// here.
		assertNotNull("no session on the server", response);
		try {
			return new JSONObject(HttpWorker.HttpResponseToCABuff(response).toString());
		} catch (JSONException e) {
			// JSON errors become assertion failures, so callers need not declare JSONException.
			throw new AssertionError(e);
		}
	}

	/** The contents of the entry's newest comments on the server. */
	static String comments(int entryID) {
		// The comment list is read with false passed instead of true, unlike server().
		String url = "http://www.ixmefen.com/api/v1/base/comment/list?entry_id=" + entryID;
		return HttpWorker.HttpResponseToCABuff(HttpWorker.Execute("GET", url, false)).toString();
	}
}
