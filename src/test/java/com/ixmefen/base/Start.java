/*
 * Launches the app through Jobs, waits until the home page's top-10 list shows at least one name,
 * then builds a single printout: the page title, the hot label with each top-10 name, and the
 * catalog label with the text of every shown TextView found under the catalog list. The printout
 * goes to standard output.
 */
package com.ixmefen.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app through its launcher intent in Robolectric,
 * against the server replacement in stubs/, and prints what the home page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Activity home = Jobs.launch();
		Jobs.waitFor(() -> !Jobs.texts(home.findViewById(R.id.top_10), R.id.name_text).isEmpty());
		StringBuilder out = new StringBuilder("\n== " + home.getTitle() + " ==\n");
		out.append(((TextView) home.findViewById(R.id.hot_label)).getText()).append(":\n");
		for (String name : Jobs.texts(home.findViewById(R.id.top_10), R.id.name_text)) {
			out.append("  ").append(name).append('\n');
		}
		out.append(((TextView) home.findViewById(R.id.catalog_label)).getText()).append(":\n");
		print(home.findViewById(R.id.catalog_list), out);
		System.out.println(out);
	}

	/**
	 * Walks the view tree depth-first in child order. A TextView that is not shown adds nothing,
	 * and so does any view that is neither a TextView nor a ViewGroup.
	 */
	private static void print(View v, StringBuilder out) {
		if (v instanceof TextView && v.isShown()) {
			out.append("  [").append(((TextView) v).getText()).append("]\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
