/*
 * Plays one entry: a PlayView is created, inserted as the first child of the second child of
 * over_view, and loaded with the entryID taken from saved state or the launching intent, which is
 * then saved again on state save.
 */
package com.ixmefen.base;

import android.os.Bundle;
import android.view.ViewGroup;

import com.ixmefen.widget.PlayView;
import com.ixmefen.widget.VerticalOverView;

public class PlayActivity extends CaptionActivity
{
	private PlayView m_playView;
	private int m_entryID;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_playView = new PlayView(this);
		try
		{
			ViewGroup root = (ViewGroup)getRootView();
			if(root != null) {
				VerticalOverView overView = (VerticalOverView)root.findViewById(R.id.over_view);
				ViewGroup child = (ViewGroup) overView.getChildAt(1);
				// Index 0 puts the player before any existing children, filling the container.
				child.addView(m_playView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
		catch(ClassCastException exp){
			;
		}

        if ( savedInstanceState == null)
        	savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null)
        {
        	// A bundle without entryID yields 0, which is still passed to load.
        	m_entryID = savedInstanceState.getInt("entryID");
        	m_playView.load(m_entryID);
        }
	}

	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("entryID", m_entryID);
	}

    @Override
    public int getLayoutResourceID() {
        return R.layout.play_page;
    }
}
