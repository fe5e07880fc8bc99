package com.ixmefen.base;

import android.os.Bundle;
import android.view.ViewGroup;

import com.ixmefen.widget.VerticalOverView;
import com.ixmefen.widget.VideoGridView;

public class VideoGridActivity extends CaptionActivity {

	private int m_entryID;
	private VideoGridView m_videoGridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_videoGridView = new VideoGridView(this);
		// Inserts the grid at index 0 of the over view's second child, filling it. If the layout
		// has other view types, the cast fails, the grid stays unattached and loading still runs.
		try {
			// put VideoGridView first into the second child of VerticalOverView
			ViewGroup rootView = (ViewGroup) getRootView();
			if (rootView != null) {
				VerticalOverView overView = (VerticalOverView) rootView.findViewById(R.id.over_view);
				ViewGroup container = (ViewGroup) overView.getChildAt(1);
				container.addView(m_videoGridView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		} catch (ClassCastException e) {
		}

		// restore data
		Bundle extras = null;
		if (savedInstanceState != null)
			extras = savedInstanceState;
		else
			extras = getIntent().getExtras();
		// Loads only when extras exist. A missing "entryID" reads as 0.
		if (extras != null) {
			m_entryID = extras.getInt("entryID");

			// load data
			m_videoGridView.load(m_entryID);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save data
		outState.putInt("entryID", m_entryID);
	}

	@Override
	public int getLayoutResourceID() {
		return R.layout.video_grid_page;
	}
}
