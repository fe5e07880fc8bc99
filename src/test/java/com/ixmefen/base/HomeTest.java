package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
		JSONArray top;
		try (InputStream in = new URL("http://www.ixmefen.com/api/v1/base/entry/hotlist?catalog_id=1").openStream()) {
			top = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		List<String> names = Jobs.texts(home.findViewById(R.id.top_10), R.id.name_text);
		for (int i = 0; i < names.size(); i++) {
			assertEquals(top.getJSONObject(i).getString("cname"), names.get(i));
		}
		List<String> buttons = Jobs.texts(home.findViewById(R.id.catalog_list), android.view.View.NO_ID);
		assertTrue(buttons.containsAll(Arrays.asList(home.getResources().getStringArray(R.array.navigation))));
		assertTrue(buttons.containsAll(Arrays.asList(home.getString(R.string.my_emule_base), home.getString(R.string.setting))));

		EntryTest.clickable(EntryTest.text(home.findViewById(R.id.top_10), names.get(0))).performClick();
		Activity entry = Jobs.next(home);
		assertEquals(EntryActivity.class, entry.getClass());
		assertEquals(top.getJSONObject(0).getInt("id"), entry.getIntent().getIntExtra("entryID", -1));
	}
}
