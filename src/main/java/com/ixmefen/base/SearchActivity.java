/*
 * Shows search results in a resource list placed inside a vertical over-view, and keeps the
 * SearchParam across recreation. onCreate builds the list view, inserts it at index 0 of the
 * over-view's second child, and loads the param from the saved state, or from the launching
 * intent's extras on first start. While search is open, the order/filter panel is hidden and the
 * over-view head is pinned; exitSearch undoes both after the superclass has exited.
 */
package com.ixmefen.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixmefen.api.SearchParam;
import com.ixmefen.widget.OverView;
import com.ixmefen.widget.ResourceListView;
import com.ixmefen.widget.VerticalOverView;

/**
 * 搜索视频信息
 */
public class SearchActivity extends SearchableActivity {

    /**
     * Key for the serialized SearchParam, both in the saved state and in the intent extras.
     */
    public static final String PARAM_SEARCH_PARAM = "searchParam";
    
    private ResourceListView m_resourceListView;
    
    @Override
    public void enterSearch() {
        // Hides the panel and remeasures its parent before pinning the head; a ClassCastException
        // from over_view is swallowed so that super.enterSearch() still runs.
        View filter = findViewById(R.id.order_filter_panel);
        if (filter != null) {
            filter.setVisibility(View.GONE);
            View parent = (View)filter.getParent();
            if (parent != null) {
                parent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            }
        }
        try {
            OverView overView = (OverView)findViewById(R.id.over_view);
            if (overView != null) {
                overView.showHead();
                overView.setMustNoInterrupt(true);
            }
        } catch (ClassCastException e) {
            
        }
        super.enterSearch();
        
    }
    
    @Override
    public void finishEnterSearch() {
        try {
            OverView overView = (OverView)findViewById(R.id.over_view);
            if (overView != null) {
                // Shows the head without going through showHead, and keeps the no-interrupt flag
                // set.
                overView.showHeadImmediately();
                overView.setMustNoInterrupt(true);
            }
        } catch (ClassCastException e) {
            
        }
        super.finishEnterSearch();
    }
    
    @Override
    public void exitSearch() {
        // The superclass exits first; then the panel returns and the flag is cleared so the
        // over-view can be interrupted again.
        super.exitSearch();
        View filter = findViewById(R.id.order_filter_panel);
        if (filter != null) {
            filter.setVisibility(View.VISIBLE);
        }
        try {
            OverView overView = (OverView)findViewById(R.id.over_view);
            if (overView != null) {
                overView.endShow();
                overView.setMustNoInterrupt(false);
            }
        } catch (ClassCastException e) {
            
        }
    }

    @Override
    public int getLayoutResourceID() {
        return R.layout.search_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_resourceListView = new ResourceListView(this) {
            @Override
            public int getResourceListViewLayoutResourceID() {
                return R.layout.navigation_resource_list;
            }
        };
        //将m_resourceListView添加到VerticalOverView中
        try {
            ViewGroup content = (ViewGroup) getRootView();
            if (content != null) {
                VerticalOverView overView = (VerticalOverView) content.findViewById(R.id.over_view);
                // Child 1 is taken as the list's container; a failed cast leaves the list
                // unattached.
                ViewGroup container = (ViewGroup) overView.getChildAt(1);
                container.addView(
                        m_resourceListView, 0, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (ClassCastException e) {
            
        }
        // Saved state takes precedence over the intent extras, which use the same key.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            try {
                final SearchParam searchParam = (SearchParam) savedInstanceState.getSerializable(PARAM_SEARCH_PARAM);
                // There are no order or filter controls on this page, so the param is loaded
                // exactly as given.
                m_resourceListView.load (searchParam);
            } catch (ClassCastException e) {
                
            }
            
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Saved with page 1, so a recreated page reloads the current search from its first
            // page.
            SearchParam sp = (SearchParam)m_resourceListView.getSearchParam().clone();
            sp.m_page = 1;
            outState.putSerializable(PARAM_SEARCH_PARAM, sp);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

}
