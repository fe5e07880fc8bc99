/*
 * Shows the user's collection as a paged resource list fetched with FetchMyCollections. load()
 * resets the view to a centred loading indicator, frees cached thumbnails and images, stores the
 * request parameters and starts the first fetch through more(). Later calls to more() request the
 * following page until as many elements as the reported total have arrived. Each fetch's callbacks
 * hand the result, or null on failure, to appendResources and clear the pending task, so at most
 * one fetch runs at a time. The catalog name and the total reach the adapter through
 * createAdapter().
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixmefen.api.FetchMyCollections;
import com.ixmefen.api.MyCollectionsParam;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.R;
import com.ixmefen.structure.EntryTrimmedSetInfo;

public class MyCollectionsResourceListView extends ResourceListView
{
	public MyCollectionsResourceListView(Context context)
	{
		super(context);
	}

	public MyCollectionsResourceListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public int getResourceListViewLayoutResourceID()
	{
		return R.layout.search_resource_list;
	}

	public void load(MyCollectionsParam param)
	{
		// A reload is ignored, not queued, while a fetch is still running.
		if(null != m_penddingFetchMyCollectionsTask && true == m_penddingFetchMyCollectionsTask.isRunning())
		{
			return;
		}
		
		
		int[] array_catalogId = getResources().getIntArray(R.array.catalog_id);

        int catalog_index = -1;

        // The loop does not break, so if the id appears more than once the last match decides the
        // name; if it is absent the previous catalog name is kept.
        for(int i = 0; i < array_catalogId.length; i++)
        {
            if(array_catalogId[i] == param.m_catalogID)
            {
                catalog_index = i;
            }
        }

        if(-1 != catalog_index)
        {
            // The navigation array is indexed in parallel with catalog_id, so it needs at least as
            // many entries.
            String[] array_catalogName = getResources().getStringArray(R.array.navigation);
            m_catalogName = array_catalogName[catalog_index];
        }
        
		
		// canel current process item thumbnail task.
		ListLikeLinearLayout listView = (ListLikeLinearLayout) findViewById(R.id.resource_list);
		if(null != listView)
		{
			ResourceListAdapter adapter = (ResourceListAdapter) listView.getAdapter();
			if(null != adapter)
			{
				// Thumbnail fetches for the old list are stopped before its views are removed
				// below.
				adapter.cancelAllFetchThumbnails();
				adapter.noCacheThumbnail();
			}
		}
		
		// Everything, the old list included, is replaced by the loading view until appendResources
		// builds the new content.
		removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.loading, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(view, lp);
		
		// ask more
		m_resources = null;
		
		// This object is kept and reused: more() writes the next page number into it and retry()
		// passes it back to load().
		m_myCollectionsParam = param;

		((ActivityManager.Activity)getContext()).getImageArray(getImageArrayKey()).freeAll(false);

		// Reaching here means any remaining task is not running, since a running one returned
		// early above; it is cancelled and dropped so more() starts a fresh fetch.
		if(null != m_penddingFetchMyCollectionsTask)
		{
			m_penddingFetchMyCollectionsTask.cancel();
			m_penddingFetchMyCollectionsTask = null;
		}
		
		MyCollectionsResourceListView.this.more();
		
	}

	public boolean more()
	{
		boolean ok = false;

		if(null == m_penddingFetchMyCollectionsTask || false == m_penddingFetchMyCollectionsTask.isRunning())
		{
			// With no resources yet, or an empty list, the page number already in the parameters
			// is used unchanged.
			if(null != m_resources)
			{
				if(false == m_resources.m_elements.isEmpty())
				{
					if(m_resources.m_elements.size() >= m_resources.m_total)
					{
						return ok;
					}
					else
					{
						// Next page from the count already loaded: with 40 elements and a page
						// size of 20 this asks for page 3.
						m_myCollectionsParam.m_page = m_resources.m_elements.size() / DEFAULT_COUNT_PER_PAGE + 1;
					}
				}
			}

			m_penddingFetchMyCollectionsTask = new FetchMyCollections();
			m_penddingFetchMyCollectionsTask.execute(new TaskReceiverEx<Void, EntryTrimmedSetInfo>()
					{
						public ActivityManager.Activity getActivity()
						{
							return (ActivityManager.Activity) MyCollectionsResourceListView.this.getContext();
						}

						protected void doOnSucceededNoThrow(EntryTrimmedSetInfo result)
						{
							// The total is kept for createAdapter(); m_invalid turns false only
							// after a successful fetch.
							MyCollectionsResourceListView.this.m_total = result.m_total;
							m_penddingFetchMyCollectionsTask = null;
							appendResources(result);
							m_invalid = false;
						}

						@Override
						protected void doOnFailed()
						{
							MyCollectionsResourceListView.this.m_penddingFetchMyCollectionsTask = null;
							EntryTrimmedSetInfo result = null;
							// Failure is reported to appendResources as a null result, and
							// m_invalid is left as it was.
							appendResources(result);
						}

						@Override
						protected void doOnCanceled()
						{
							// A cancelled fetch appends nothing.
							m_penddingFetchMyCollectionsTask = null;
						}

						@Override
						protected String getClassName()
						{
							return "MyCollectionsSearchReceiver";
						}

						protected String getResultClassName()
						{
							return EntryTrimmedSetInfo.class.getName();
						}
					},
					m_myCollectionsParam);
			// true means a fetch was started, not that it succeeded.
			ok = true;
		}

		return ok;
	}

	protected ResourceListAdapter createAdapter()
	{
		// Uses the total from the last successful fetch, 0 before any.
		return new MyCollectionsResourceListAdapter(getCatalogName(), m_total);
	}
	
	protected String getCatalogName()
	{
		return m_catalogName;
	}

	protected void retry()
	{
		MyCollectionsResourceListView.this.load(m_myCollectionsParam);
	}
	
	private FetchMyCollections m_penddingFetchMyCollectionsTask;
	private MyCollectionsParam m_myCollectionsParam;
	private String m_catalogName = null;
	private boolean m_invalid = true; // 是否需要重新刷新一下mycollection;
	private int m_total = 0;   // mycollection 返回的结果总数;
	
	public boolean isInvalid()
	{
		return m_invalid;
	}

	public void setInvalid(boolean invalid)
	{
		this.m_invalid = invalid;
	}

}
