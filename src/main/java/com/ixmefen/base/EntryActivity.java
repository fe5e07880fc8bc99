/*
 * Shows a single media entry by id inside a searchable page. onCreate inserts an EntryView at the
 * front of the second child of the over_view VerticalOverView and loads it with the id taken from
 * saved state or intent extras. The search overrides show the over view's head and lock it while
 * searching, then end the show and unlock it after the search is left. A ClassCastException,
 * raised when over_view is not the expected type, is ignored.
 */
package com.ixmefen.base;

import android.os.Bundle;
import android.view.ViewGroup;

import com.ixmefen.widget.EntryView;
import com.ixmefen.widget.OverView;
import com.ixmefen.widget.VerticalOverView;

/**
 * media entry view
 */
public class EntryActivity extends SearchableActivity {

    /**
     * the params to save and get value
     */
    public static final String PARAM_ENTRY_ID = "entryID";

    /**
     * views
     */
    private EntryView m_entryView;

    /**
     * entity
     */
    private int m_entryID;

    @Override
    public void enterSearch() {
        try {
            OverView view = (OverView) findViewById(R.id.over_view);
            if (view != null) {
                view.showHead();
                view.setMustNoInterrupt(true);
            }
        } catch (ClassCastException e) {}
        super.enterSearch();
    }

    @Override
    public void finishEnterSearch() {
        try {
            OverView view = (OverView) findViewById(R.id.over_view);
            if (view != null) {
                view.showHeadImmediately();
                view.setMustNoInterrupt(true);
            }
        } catch (ClassCastException e) {}
        super.finishEnterSearch();
    }

    @Override
    public void exitSearch() {
        // The search state is left first, and only then is the head hidden and the lock released,
        // which is the reverse of the order used when entering.
        super.exitSearch();
        try {
            OverView view = (OverView) findViewById(R.id.over_view);
            if (view != null) {
                view.endShow();
                view.setMustNoInterrupt(false);
            }
        } catch (ClassCastException e) {}
    }

    @Override
    public int getLayoutResourceID() {
        return R.layout.entry_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_entryView = new EntryView(this);
        try {
            ViewGroup root = (ViewGroup) getRootView();
            
            if (null != root) {
                VerticalOverView oView = (VerticalOverView) root.findViewById(R.id.over_view);
                // Index 0 puts the entry view before any existing children of that container.
                ViewGroup pLayout = (ViewGroup) oView.getChildAt(1);
                pLayout.addView(m_entryView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (ClassCastException e) {}

        Bundle b = savedInstanceState;

        if (b == null) {
            b = getIntent().getExtras();
        }

        // Bundle.getInt returns 0 for a missing key, so an entry id of 0 is loaded then. Without
        // any bundle, nothing is loaded and m_entryID stays 0.
        if (b != null) {
            m_entryID = b.getInt(PARAM_ENTRY_ID);
            m_entryView.load(m_entryID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id so that a recreated activity reloads the same entry.
        outState.putInt(PARAM_ENTRY_ID, m_entryID);
    }
}
