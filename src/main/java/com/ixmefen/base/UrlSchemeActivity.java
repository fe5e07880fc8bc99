/*
 * Turns an incoming URI into a launch of one in-app screen, then closes itself without showing
 * anything. The host is matched case-insensitively, and the path segments supply an entry id, a
 * title or a search keyword, which are passed on as intent extras.
 */
package com.ixmefen.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixmefen.api.SearchParam;
import com.ixmefen.utility.Global;

import java.util.List;

public class UrlSchemeActivity extends Activity {

	private static final String COLON = ": ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception from handle is swallowed, including a missing path segment or a
		// non-numeric id, so a malformed URI only closes the activity.
		try {
			handle(getIntent().getData());
		} catch (Exception e) {
		}

		// finish runs whatever the outcome, so the activity never stays on screen.
		finish();
	}

	private void handle(Uri uri) {
		if (uri != null) {
			// Only the host and the category segments are lower-cased; titles and keywords are
			// passed as given.
			String host = uri.getHost().toLowerCase();
			List<String> pathSegments = uri.getPathSegments();
			if (host.equals("entry")) {
				String first = pathSegments.get(0);
				if (first != null) {
					// A numeric first segment means entry/<id>/<title>, which opens EntryActivity.
					// Otherwise the form is entry/<category>/<id>/<title>.
					if (Global.isNumeric(first)) {
						String entryTitle = pathSegments.get(1);
						if (entryTitle != null) {
							int entryID = Integer.valueOf(first);
							Intent intent = new Intent(this, EntryActivity.class);
							intent.putExtra("titleText", entryTitle);
							intent.putExtra("entryID", entryID);
							startActivity(intent);
						}
					} else {
						String entryID = pathSegments.get(1);
						String entryTitle = pathSegments.get(2);
						if (entryID != null && entryTitle != null) {
							int id = Integer.valueOf(entryID);
							String category = first.toLowerCase();
							// Example: entry/Videos/42/Foo opens VideoGridActivity with entryID 42
							// and the video-entry label, ": " and "Foo" as its title. An unknown
							// category opens nothing.
							if (category.equals("playlinks")) {
								Intent intent = new Intent(this, PlayActivity.class);
								intent.putExtra("titleText", getResources().getString(
										R.string.play_entry)
										+ COLON + entryTitle);
								intent.putExtra("entryID", id);
								startActivity(intent);
							} else if (category.equals("images")) {
								Intent intent = new Intent(this, ImagesActivity.class);
								intent.putExtra("titleText", getResources().getString(
										R.string.image)
										+ COLON + entryTitle);
								intent.putExtra("entryID", id);
								intent.putExtra("imageNamePrefix", entryTitle);
								startActivity(intent);
							} else if (category.equals("videos")) {
								Intent intent = new Intent(this, VideoGridActivity.class);
								intent.putExtra("titleText", getResources().getString(
										R.string.video_entry)
										+ COLON + entryTitle);
								intent.putExtra("entryID", id);
								startActivity(intent);
							}
						}
					}
				}
			} else if (host.equals("search")) {
				// search/<keyword> sends the keyword inside a SearchParam extra to
				// ResourceListActivity.
				String keyword = pathSegments.get(0);
				if (keyword != null) {
					SearchParam param = new SearchParam();
					param.m_keyword = keyword;
					Intent intent = new Intent(this, ResourceListActivity.class);
					intent.putExtra("titleText", getResources().getString(R.string.search));
					intent.putExtra("searchParam", param);
					startActivity(intent);
				}
			} else if (host.equals("comment")) {
				String first = pathSegments.get(0);
				if (first != null) {
					String category = first.toLowerCase();
					if (category.equals("list")) {
						String entryID = pathSegments.get(1);
						String entryTitle = pathSegments.get(2);
						if (entryID != null && entryTitle != null) {
							// comment/list/<id>/<title> opens CommentListActivity only if the id
							// is numeric.
							if (Global.isNumeric(entryID)) {
								int id = Integer.valueOf(entryID);
								Intent intent = new Intent(this, CommentListActivity.class);
								intent.putExtra("titleText", getResources().getString(R.string.comment)
										+ COLON + entryTitle);
								intent.putExtra("entryID", id);
								startActivity(intent);
							}
						}
					}
				}
			}
		}
	}
}
