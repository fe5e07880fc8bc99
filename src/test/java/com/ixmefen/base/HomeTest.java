/*
 * Checks the launcher's home page against the server replacement's hotlist answers: the top list
 * names, the navigation buttons and the entry a name opens. It also checks that loading the same
 * top view with another catalog replaces every thumbnail. A thumbnail is identified by reading
 * pixel (0,0) of its bitmap and choosing the stub image file in stubs/data/images with the closest
 * colour at that pixel, so the stub images need distinct colours there.
 */
package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.ixmefen.widget.Top10View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@After
	public void settle() {
		Jobs.settle();
	}

	@Test
	public void launcherShowsTop10OfCatalog1AndOpensAnEntry() throws Exception {
		Activity home = Jobs.launch();
		Jobs.waitFor(() -> !Jobs.texts(home.findViewById(R.id.top_10), R.id.name_text).isEmpty());
		JSONArray top = hotlist(1);
		List<String> names = Jobs.texts(home.findViewById(R.id.top_10), R.id.name_text);
		// Only as many rows as are shown are compared, in server order.
		for (int i = 0; i < names.size(); i++) {
			assertEquals(top.getJSONObject(i).getString("cname"), names.get(i));
		}
		// NO_ID collects every shown TextView in catalog_list that has no id.
		List<String> buttons = Jobs.texts(home.findViewById(R.id.catalog_list), android.view.View.NO_ID);
		// containsAll allows extra buttons in any order.
		assertTrue(buttons.containsAll(Arrays.asList(home.getResources().getStringArray(R.array.navigation))));
		assertTrue(buttons.containsAll(Arrays.asList(home.getString(R.string.my_emule_base), home.getString(R.string.setting))));

		EntryTest.clickable(EntryTest.text(home.findViewById(R.id.top_10), names.get(0))).performClick();
		Activity entry = Jobs.next(home);
		assertEquals(EntryActivity.class, entry.getClass());
		// The entry id travels in the entryID extra; -1 would mean that extra is missing.
		assertEquals(top.getJSONObject(0).getInt("id"), entry.getIntent().getIntExtra("entryID", -1));
	}

	// J1: the home's top list loaded again, now with another catalog's entries at the same positions
	@Test
	public void topListLoadedAgainShowsItsOwnThumbnails() throws Exception {
		Activity home = Jobs.launch();
		Top10View view = (Top10View) home.findViewById(R.id.top_10);
		// Waits until every thumbnail of the first load has replaced the default image before
		// reloading.
		Jobs.waitFor(() -> !thumbnails(view).isEmpty() && !thumbnails(view).contains(null));
		// The same view is loaded again with catalog 4, so any row still showing an image from the
		// first load fails the check below.
		view.load(4, true);
		JSONArray top = hotlist(4);
		List<String> colors = new ArrayList<String>();
		for (int i = 0; i < top.length(); i++) {
			// Keeps the part after the last slash, which must equal the name that color() reports
			// for the matching stub image.
			colors.add(top.getJSONObject(i).getString("thumbnail").replaceAll(".*/", ""));
		}
		Jobs.waitFor(() -> !thumbnails(view).isEmpty() && !thumbnails(view).contains(null));
		List<String> shown = thumbnails(view);
		// Compares a prefix, since fewer thumbnails than hotlist rows may be shown.
		assertEquals(colors.subList(0, shown.size()), shown);
	}

	static JSONArray hotlist(int catalog) throws Exception {
		// Reads the hotlist for one catalog straight from the server replacement and parses the
		// body as a JSON array.
		try (InputStream in = new URL("http://www.ixmefen.com/api/v1/base/entry/hotlist?catalog_id=" + catalog).openStream()) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Colour names of the shown thumbnails in a top list, null while one shows the default image. */
	static List<String> thumbnails(View root) {
		List<String> out = new ArrayList<String>();
		for (ImageView thumb : BrowseTest.find(root, ImageView.class, new ArrayList<ImageView>())) {
			if (thumb.getId() == R.id.thumbnail) {
				// A bitmap made from the default_image resource counts as not loaded (null), and
				// the waits above loop until no null remains.
				out.add(thumb.getDrawable() instanceof BitmapDrawable && shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.default_image
						? color(((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0)) : null);
			}
		}
		return out;
	}

	/** The name of the server's image nearest in colour to a pixel. */
	static String color(int pixel) {
		String best = null;
		int least = Integer.MAX_VALUE;
		for (File png : new File("stubs/data/images").listFiles()) {
			int c = BitmapFactory.decodeFile(png.getPath()).getPixel(0, 0);
			// The distance is the sum of absolute RGB differences, with alpha ignored, e.g.
			// (10,20,30) against (12,18,30) gives 4.
			int d = Math.abs(Color.red(c) - Color.red(pixel)) + Math.abs(Color.green(c) - Color.green(pixel)) + Math.abs(Color.blue(c) - Color.blue(pixel));
			// Strict less-than keeps the first file on a tie, and listFiles returns files in no
			// set order.
			if (d < least) {
				least = d;
				best = png.getName().replace(".png", "");
			}
		}
		// null only when the folder holds no files.
		return best;
	}
}
