/*
 * Abstract layout that loads search results page by page with Search tasks and shows them in a
 * ListLikeLinearLayout inflated from the subclass's layout. load resets everything and shows a
 * loading view, then more requests the next page, and appendResources either builds the list on
 * the first result or appends to it. A More or Retry button in the OverView tail of the
 * over_scroll view starts further pages, and it is clicked automatically when the list scrolls to
 * its last item. Only one Search runs at a time, held in m_penddingTask, and m_resources stays
 * null until the first page arrives.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixmefen.api.Search;
import com.ixmefen.api.SearchParam;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.R;
import com.ixmefen.structure.EntryTrimmedSetInfo;
import com.ixmefen.utility.Dimension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public abstract class ResourceListView extends RelativeLayout {

	public ResourceListView(Context context){
		super(context);
		init();
	}
	
	public ResourceListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public SearchParam getSearchParam(){
		return m_searchParam;
	}
	
	private void init(){
		ITEM_HEIGHT = (int)getResources().getDimension(R.dimen.resource_list_item_height);
		// The dimension is in pixels, while Button.setTextSize(float) takes sp, hence the
		// conversion.
		RETRY_BUTTON_TEXT_SIZE = Dimension.px2sp((int) getResources().getDimension(
				R.dimen.retry_button_text_size));
	}

	/**
	 * Cancels only the search; thumbnail fetches of the adapter keep running.
	 */
	public void cancel(){
		if (m_penddingTask != null) {
			m_penddingTask.cancel();
			m_penddingTask = null;
		}
	}
	
	/**
	 * Class name plus the layout id in decimal, so a layout id of 7 gives
	 * "com.ixmefen.widget.ResourceListView7". Views sharing one layout share one image array.
	 */
	public String getImageArrayKey(){
		return ResourceListView.class.getName() + String.format("%d", getResourceListViewLayoutResourceID());
	}
	
	/**
	 * Old thumbnail fetches are cancelled and caching is turned off before the views go, so late
	 * results no longer write into the image array that is freed below. m_resources is cleared so
	 * more() sends the first request with whatever m_page the param already holds.
	 */
	public void load(SearchParam param){
		ListLikeLinearLayout resourcesList = (ListLikeLinearLayout)findViewById(R.id.resource_list);
		if (resourcesList != null) {
			ResourceListAdapter adapter = (ResourceListAdapter)resourcesList.getAdapter();
			if (adapter != null) {
				adapter.cancelAllFetchThumbnails();
				adapter.noCacheThumbnail();
			}
		}
		
		removeAllViews();
		View loading = LayoutInflater.from(getContext()).inflate(R.layout.loading, null);			
		LayoutParams layout = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addRule(CENTER_IN_PARENT);
		addView(loading, layout);
		
		m_searchParam = param;
		m_resources = null;
		((ActivityManager.Activity)getContext()).getImageArray(getImageArrayKey()).freeAll(false);
		
		if (m_penddingTask != null) {
			m_penddingTask.cancel();
			m_penddingTask = null;
		}
		//process
		more();
	}
	
	/**
	 * Returns true only when a new Search was started. It returns false while one is running or
	 * once all m_total entries are loaded. The next page follows from the loaded count: 20 entries
	 * at 10 per page request page 3.
	 */
	public boolean more(){
		if (m_penddingTask == null || !m_penddingTask.isRunning()) {
			if (m_resources != null && !m_resources.m_elements.isEmpty()) {
				if (m_resources.m_elements.size() >= m_resources.m_total) {
					return false;
				}
				m_searchParam.m_page = m_resources.m_elements.size() / DEFAULT_COUNT_PER_PAGE + 1;
			}
			m_penddingTask = new Search();
			m_penddingTask.execute(new TaskReceiverEx<Void, EntryTrimmedSetInfo>(){
				public ActivityManager.Activity getActivity(){
					return (ActivityManager.Activity)ResourceListView.this.getContext();
				}
				// The task is cleared before appending, so a More click made from appendResources
				// can start a new search.
				protected void doOnSucceededNoThrow(EntryTrimmedSetInfo info){
					m_penddingTask = null;
					appendResources(info);
				}
				protected void doOnFailed(){
					m_penddingTask = null;
					appendResources(null);
				}
				// A cancelled search leaves the current content as it is.
				protected void doOnCanceled(){
					m_penddingTask = null;
				}
				protected String getResultClassName(){
					return EntryTrimmedSetInfo.class.getName();
				}
				protected String getClassName(){
					return "SearchReceiver";
				}
			}, m_searchParam);
			return true;
		}
		return false;
	}
	
	public abstract int getResourceListViewLayoutResourceID();
	/**
	 * A null argument means the search failed.
	 */
	protected void appendResources(EntryTrimmedSetInfo resources){
		if (resources != null) {			
			if (m_resources == null) {
				m_resources = resources;
				removeAllViews();
				addView(LayoutInflater.from(getContext()).inflate(getResourceListViewLayoutResourceID(), null),
						new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
				ListLikeLinearLayout resourceList = (ListLikeLinearLayout)findViewById(R.id.resource_list);
				resourceList.setItemSize(ITEM_HEIGHT);				
				ResourceListAdapter adapter = createAdapter();	
				// The adapter holds this same list object, so the addAll further down shows new
				// rows without another setResourceArray call.
				adapter.setResourceArray(m_resources.m_elements, getImageArrayKey());
				resourceList.setAdapter(adapter);
				
				// Zero total shows a toast and no More button.
				if (m_resources.m_total > 0) {
					showMore();
					setAutoMore(true);
				}else{
					Toast.makeText(getContext(), R.string.no_hits, Toast.LENGTH_SHORT).show();
				}
					
				// A ClassCastException here only skips the head handling.
				try {
					OverableScrollView scrollView = (OverableScrollView)findViewById(R.id.over_scroll);
					OverView overview = scrollView.findOverView();
					if (overview != null) {
						if (!overview.headViewIsDisplaying()) {
							overview.showHeadImmediately();
						}
					}
				} catch (ClassCastException e) {
				}
			}else{
				// The new page is appended to the list the adapter already holds.
				m_resources.m_elements.addAll(resources.m_elements);
				showMore();
				
				try {
					OverableScrollView scrollView = (OverableScrollView)findViewById(R.id.over_scroll);
					OverView overview = scrollView.findOverView();
					if (overview != null) {
						if (overview.tailViewIsDisplaying()) {
							overview.hideTailImmediately();
						}
					}
				} catch (ClassCastException e) {
				}
				
				// Asks the list to lay out again so the appended rows are measured.
				findViewById(R.id.resource_list).requestLayout();
			}
			
			// Once everything is loaded, for example 20 of a total of 20, the tail button is
			// removed, the tail hidden and auto loading switched off.
			if (m_resources.m_elements == null || m_resources.m_elements.size() >= m_resources.m_total) {
				try {
					OverableScrollView scrollView = (OverableScrollView)findViewById(R.id.over_scroll);
					OverView overview = scrollView.findOverView();
					if (overview != null){
						// Assumes the tail is the OverView's third child and its first child is
						// the button container.
						ViewGroup tailView = (ViewGroup)overview.getChildAt(2);
						ViewGroup container = (ViewGroup)tailView.getChildAt(0);
						container.removeAllViews();
						overview.hideTailImmediately();
					}
				} catch (ClassCastException e) {
				}				
				setAutoMore(false);
			}
		}else{
			// A failure before any page arrived replaces the whole view with a full-size retry
			// button, which reloads from scratch.
			if (m_resources == null) {
				removeAllViews();
				Button button = new Button(getContext());
				button.setText(R.string.load_failed_retry);
				button.setTextSize(RETRY_BUTTON_TEXT_SIZE);
				button.setGravity(Gravity.CENTER);

				// If parsing fails, the error is printed and the button keeps its default text
				// color; the parser is closed in both cases.
				XmlResourceParser xml = getResources().getXml(R.drawable.button_text_color);
				try {
					button.setTextColor(ColorStateList.createFromXml(getResources(), xml));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				xml.close();
				button.setSingleLine();
				button.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), null));

				button.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
						retry();
					}
				});
				addView(button, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}else{
				// A failure after pages were loaded puts Retry in the tail, and tapping it calls
				// more() for the same next page.
				showRetry();
			}
		}
	}
		
	/**
	 * Returns the first catalog of the current param, or null; it needs load to have set
	 * m_searchParam.
	 */
	protected String getCatalogName(){
		if (m_searchParam.m_catalogs != null && !m_searchParam.m_catalogs.isEmpty()) {
			return m_searchParam.m_catalogs.get(0);
		}
		return null;
	}
	
	protected void retry(){
		load(m_searchParam);
	}

	/**
	 * Subclasses can override this to supply their own adapter.
	 */
	protected ResourceListAdapter createAdapter(){
		return new ResourceListAdapter(getCatalogName());
	}

	protected void showMore() {
		doShowTailButton(R.string.more);		
	}

	protected void showRetry(){
		doShowTailButton(R.string.load_failed_retry);	
	}	
	
	/**
	 * Replaces the tail container's content with a button. Tapping it swaps the button for a
	 * loading view and calls more().
	 */
	protected void doShowTailButton(final int resourceID){
		try {
			OverableScrollView scrollView = (OverableScrollView)findViewById(R.id.over_scroll);
			OverView overview = scrollView.findOverView();
			if (overview != null) {
				final ViewGroup tailView = (ViewGroup)overview.getChildAt(2);
				
				Button button = new Button(getContext());
				button.setText(resourceID);
				button.setTextSize(RETRY_BUTTON_TEXT_SIZE);
				button.setGravity(Gravity.CENTER);
	
				XmlResourceParser xml = getResources().getXml(R.drawable.button_text_color);
				try {
					button.setTextColor(ColorStateList.createFromXml(getResources(), xml));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				xml.close();
				button.setSingleLine();
				button.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), null));
				button.setPadding(button.getPaddingLeft(), MORE_BUTTON_PADDING,
								button.getPaddingRight(), MORE_BUTTON_PADDING);
				
				button.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
						ViewGroup container = (ViewGroup)tailView.getChildAt(0);
						View loading = LayoutInflater.from(getContext()).inflate(R.layout.loading, null);							
						loading.setPadding(container.getPaddingLeft(), MORE_BUTTON_PADDING,
										container.getPaddingRight(), MORE_BUTTON_PADDING);	
						LayoutParams loadingLayout = new LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						loadingLayout.addRule(CENTER_IN_PARENT);
						container.removeAllViews();
						container.addView(loading, loadingLayout);						
						more();
					}
				});
				LayoutParams buttonLayout = new LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ViewGroup container = (ViewGroup)tailView.getChildAt(0);
				container.removeAllViews();
				container.addView(button, buttonLayout);
			}
		} catch (ClassCastException e) {
		}		
	}
	
	/**
	 * When on, reaching the last item clicks the tail's first child as if tapped. If that child is
	 * not a Button, the ClassCastException is ignored and nothing happens.
	 */
	protected void setAutoMore(boolean isEnable){
		try {
			final ListView listView = (ListView)findViewById(R.id.resource_list);
			if (isEnable) {
				listView.setOnScrollToLastListener(new ListView.OnScrollToLastListener(){
					public void onScrollToLast() {
						try {
							OverableScrollView scrollView = (OverableScrollView)findViewById(R.id.over_scroll);
							OverView overview = scrollView.findOverView();
							if (overview != null){
								ViewGroup tailView = (ViewGroup)overview.getChildAt(2);
								ViewGroup container = (ViewGroup)tailView.getChildAt(0);
								Button button = (Button)container.getChildAt(0);
								button.performClick();
							}
						} catch (ClassCastException e) {
						}
					}						
				});
			}else{
				listView.setOnScrollToLastListener(null);
			}
		} catch (ClassCastException e) {
		}
	}
	
	//members
	private Search m_penddingTask;
	private SearchParam m_searchParam;
	protected EntryTrimmedSetInfo m_resources;
	
	public int ITEM_HEIGHT;
    public float RETRY_BUTTON_TEXT_SIZE;
    
    /**
     * Converted from dip once, when the class loads.
     */
    public static final int MORE_BUTTON_PADDING = Dimension.dip2px(20);
    /**
     * Used only to work out the next page number from the number of entries loaded.
     */
    public static final int DEFAULT_COUNT_PER_PAGE = 10;
}
