/*
 * Supplies a ViewPager with PAGE_COUNT pages, each built from the my_collections_resource_list
 * layout with a new MyCollectionsResourceListView placed first inside the second child of its
 * VerticalOverView. getPageView hands callers the same cached view the pager shows, creating it if
 * needed.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmefen.base.R;

/**
 * Four fixed pages. Each is inflated once on first use and cached in m_pageViews, so destroyItem only
 * detaches it and instantiateItem re-adds the same view.
 */
public class MyCollectionsPagerAdapter extends PagerAdapter {
    private Context m_context;

    public final static int PAGE_COUNT = 4;

    /**
     * The array is indexed by page position, and a slot stays null until its page is first
     * requested.
     */
    View[] m_pageViews = new View[PAGE_COUNT];

    public MyCollectionsPagerAdapter(Context context) {
        super();
        m_context = context;
    }

    public View getPageView(int index)
    {
        makesurePageView(index);
        return m_pageViews[index];
    }
    /**
     * The index must be in 0..PAGE_COUNT-1, and the layout's over_view must have a ViewGroup as
     * its second child; the list view goes in at index 0, before that child's existing children.
     */
    private void makesurePageView(int index)
    {
        if(m_pageViews[index] == null)
        {
            LayoutInflater inflater = LayoutInflater.from(m_context);
            View v = inflater.inflate(R.layout.my_collections_resource_list, null);
            VerticalOverView verticalOverView = (VerticalOverView)v.findViewById(R.id.over_view);

            ViewGroup parent = (ViewGroup)verticalOverView.getChildAt(1);
            
            MyCollectionsResourceListView resourceListView = new MyCollectionsResourceListView(m_context);
            parent.addView(resourceListView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            
            m_pageViews[index] = v;
        }
    }

    @Override
    public void destroyItem(View collection, int position, Object object) {
        ((ViewPager)collection).removeView((View)object);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        // The count is always PAGE_COUNT, because the array length is fixed.
        return m_pageViews.length;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        makesurePageView(position);
        ((ViewPager)collection).addView(m_pageViews[position], 0);
        return m_pageViews[position];
    }

    @Override
    public boolean isViewFromObject(View pageView, Object object) {
        return pageView == ((View)object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // No state is saved or restored; the cached views live as long as the adapter does.
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }
}
