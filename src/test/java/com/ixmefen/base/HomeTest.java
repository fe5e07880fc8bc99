package com.ixmefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void launcherShowsTop10OfCatalog1() throws Exception {
		Activity home = Jobs.launch();
		Jobs.waitFor(() -> !Jobs.texts(home.findViewById(R.id.top_10), R.id.name_text).isEmpty());
		List<String> names = Jobs.texts(home.findViewById(R.id.top_10), R.id.name_text);
		System.out.println(names);
		assertFalse(names.isEmpty());
	}
}
