/*
 * Inflates go_to_ramble into a vertical LinearLayout and wires its button to start
 * NavigateActivity. The catalog comes from the hosting activity at click time, not at
 * construction, so the row follows whichever tab is current.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixmefen.api.Navigation;
import com.ixmefen.api.NavigationFactory;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.MyCollectionsActivity;
import com.ixmefen.base.NavigateActivity;
import com.ixmefen.base.R;

/**
 * Last row of a my-collections list, built from go_to_ramble. The adapter fills its text
 * (R.id.text) and button (R.id.button) labels. The button opens the page of the catalog whose tab
 * is shown, as the home page's catalog buttons do; the context must be MyCollectionsActivity.
 */
public class GoToRamble extends LinearLayout {

	public GoToRamble(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.go_to_ramble, this, true);
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyCollectionsActivity activity = (MyCollectionsActivity)getContext();
				// The same index picks the title from the navigation string array and the catalog
				// passed to NavigationFactory, so the array and Navigation's catalogs must be in
				// the same order.
				int index = activity.getCatalogIndex();
				Intent intent = new Intent(activity, NavigateActivity.class);
				intent.putExtra("titleText", getResources().getStringArray(R.array.navigation)[index]);
				intent.putExtra("backText", activity.getCaptionTitle());
				intent.putExtra("navigation", NavigationFactory.create(Navigation.getNavigationCatalog(index)));
				ActivityManager.getInstance().toNextActivity(activity, intent);
			}
		});
	}
}
