/*
 * Shows the logged-in user's collection entries for one status (want to watch, watching or
 * watched) as four catalog tabs over a ViewPager, with a slider animated under the selected tab.
 * The status comes from the my_collections_state extra or saved state. Each tab's list view is
 * looked up lazily from the pager adapter and loaded only when it reports itself invalid. User
 * collection callbacks mark a tab invalid, and the reload happens the next time that page is
 * selected or the activity resumes. Logging out sends the user back to the previous activity.
 */
package com.ixmefen.base;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;

import com.ixmefen.api.MyCollectionsParam;
import com.ixmefen.api.UpdateCollectionParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;
import com.ixmefen.widget.MyCollectionsPagerAdapter;
import com.ixmefen.widget.MyCollectionsResourceListView;
import com.ixmefen.widget.VerticalOverView;

public class MyCollectionsActivity extends CaptionActivity implements User.OnActivityListener ,User.OnCollectionListener
{
	/**
	 * Values of state; any other value, including the initial -1, is handled like the watched list
	 * when building requests and filtering updates.
	 */
	public final static int STATE_MY_WISH = 0; // 我想看
	public final static int STATE_MY_DOING = 1; // 我在看
	public final static int STATE_MY_DID= 2; // 我看过

	/**
	 * X positions in pixels for the slider's TranslateAnimation: start is where the slider now
	 * sits and end is the target, and start is set to end after each move so the next animation
	 * begins there.
	 */
	private float start = 0;
	private float end = 0;
	private float btn_width = 0;
	/**
	 * X position of the slider under tab 0, set once in onCreate; tab i sits at offset + i *
	 * btn_width.
	 */
	private float offset = 0;
	private int state = -1;
	/** 动画过渡的时间 */
	private final int DURATION = 300;
	private Animation slipAnimation;
	private MyCollectionsPagerAdapter adapter;
	RadioButton[] btn;
	private int catalogIndex = 0;
	/**
	 * One cached list per tab, filled on demand by makesureMyCollectionsResourceListView; the
	 * length 4 matches the four tabs and the positions in the catalog_id array.
	 */
	private MyCollectionsResourceListView[] listView = new MyCollectionsResourceListView[4];

	public int getCatalogIndex() {
		return catalogIndex;
	}
	
	private View.OnClickListener bar_item_listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The button's tag holds its tab index 0 to 3; the slider moves first, then the pager
			// scrolls to the same catalogIndex.
			ViewPager mViewPager = (ViewPager)findViewById(R.id.view_pager);
			Integer index = (Integer)v.getTag();
			DoSlipAnimation(index);
			mViewPager.setCurrentItem(catalogIndex, true);
			start = end;
		}
	};
	@SuppressWarnings("deprecation")
	private void DoSlipAnimation(Integer index)
	{
		// Target is offset plus index tab widths; on a 720 px display btn_width is 180 and offset
		// 45, so tab 2 ends at 405. An index outside 0..3 leaves end and catalogIndex unchanged.
		switch (index) {
		case 0:
			end = offset;
			catalogIndex = 0;
			break;

		case 1:
			end = offset + btn_width;
			catalogIndex = 1;
			break;

		case 2:
			end = offset + btn_width*2;
			catalogIndex = 2;
			break;

		case 3:
			end = offset + btn_width*3;
			catalogIndex = 3;
			break;
			
		default:
			break;
		}

		slipAnimation = new TranslateAnimation(start, end, 0, 0);
		slipAnimation.setDuration(DURATION);
		// fillAfter keeps the slider drawn at end after the animation, because the view's layout
		// position itself never changes.
		slipAnimation.setFillAfter(true);
		findViewById(R.id.slider).startAnimation(slipAnimation); 
	}

	public int getState() {
		return state;
	}

	private void makesureMyCollectionsResourceListView(int index)
	{
		// The lookup runs once per index: the list is the first child of the second child of the
		// page's over_view, so the page layout must keep that nesting.
		if (listView[index] == null)
		{
			VerticalOverView view = (VerticalOverView)adapter.getPageView(index).findViewById(R.id.over_view);
			ViewGroup parent = (ViewGroup)(view.getChildAt(1));
			listView[index] = (MyCollectionsResourceListView)(parent.getChildAt(0));
		}
	}

	private void setResourceListViewInvalid(int catalogID)
	{
		// A catalog ID's position in catalog_id is its tab index; only the first match is marked
		// invalid, and an unknown ID changes nothing.
		int[] catalogIDs = getResources().getIntArray(R.array.catalog_id);
		for (int i=0; i<catalogIDs.length; ++i)
		{
			if (catalogIDs[i] == catalogID)
			{
				makesureMyCollectionsResourceListView(i);
				listView[i].setInvalid(true);
				break;
			}
		}
	}

	protected void initCaptionRight() {
		View view = getCaptionRightView(this.getCaptionView());
		// INVISIBLE rather than GONE keeps the right caption's space in the bar.
		if(view != null)
			view.setVisibility(View.INVISIBLE);
	}

	public int getLayoutResourceID()
	{
		return R.layout.my_collections_page;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		User.getInstance().addActivityListener(this);
		attachUserActivityListener(this);
		User.getInstance().addCollectionListener(this);
		attachUserCollectionListener(this);

		// Saved state takes precedence over the launching intent; with no bundle at all state
		// stays -1, and a bundle without the key yields 0.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();
		if (savedInstanceState != null)
			state = savedInstanceState.getInt("my_collections_state");

		btn = new RadioButton[4];
		btn[0] = (RadioButton) findViewById(R.id.film_btn);
		btn[1] = (RadioButton) findViewById(R.id.episode_btn);
		btn[2] = (RadioButton) findViewById(R.id.variety_btn);
		btn[3] = (RadioButton) findViewById(R.id.animation_btn);

		for (int i =0 ; i<4 ; i++)
		{
			btn[i].setText(getResources().getStringArray(R.array.navigation)[i]);
			btn[i].setTag(i);
			btn[i].setOnClickListener(bar_item_listener);
		}

		// This runs before btn_width and offset are set, so the first slip animation goes from 0
		// to 0 and only sets catalogIndex to 0.
		btn[0].performClick();

		// 设置滑动条初始显示位置
		btn_width = getWindowManager().getDefaultDisplay().getWidth()/4;

		View slider = findViewById(R.id.slider);
		ViewGroup.LayoutParams sliderLayoutParams = slider.getLayoutParams();
		sliderLayoutParams.width = (int)btn_width/2;

		// The slider is half a tab wide and end = width - width/2 centres it under the tab; for
		// 720 px, width 90 gives 45, which becomes offset.
		end = sliderLayoutParams.width - sliderLayoutParams.width/2;
		start = 0;
		Animation tmp_translate = new TranslateAnimation(start, end, 0, 0);
		tmp_translate.setDuration(0);
		tmp_translate.setFillAfter(true);

		slider.startAnimation(tmp_translate);
		start = end;
		offset = end;

		ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
		adapter = new MyCollectionsPagerAdapter(this);
		mViewPager.setAdapter(adapter);

		// The page listener is attached below, so page 0 is loaded here directly, with the status
		// taken from state.
		makesureMyCollectionsResourceListView(0);
		if(listView[0].isInvalid())
		{
			MyCollectionsParam param = new MyCollectionsParam();
			param.m_catalogID = getResources().getIntArray(R.array.catalog_id)[0];
			if (STATE_MY_WISH == state)
				param.m_status = MyCollectionsParam.Status.WISH;
			else if (STATE_MY_DOING == state)
				param.m_status = MyCollectionsParam.Status.DOING;
			else
				param.m_status = MyCollectionsParam.Status.DID;
			listView[0].load(param);
		}

		// 设置监听器，自动使画面偏移量和当前页面一致
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int positon)
			{
				// Keeps the radio buttons and slider in step with swipes, then loads the selected
				// page's list if it is invalid.
				btn[positon].setChecked(true);
				DoSlipAnimation(positon);
				start = end;

				makesureMyCollectionsResourceListView(positon);
				if(listView[positon].isInvalid())
				{
					MyCollectionsParam param = new MyCollectionsParam();
					param.m_catalogID = getResources().getIntArray(R.array.catalog_id)[positon];
					if (STATE_MY_WISH == state)
						param.m_status = MyCollectionsParam.Status.WISH;
					else if (STATE_MY_DOING == state)
						param.m_status = MyCollectionsParam.Status.DOING;
					else
						param.m_status = MyCollectionsParam.Status.DID;
					listView[positon].load(param);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}


			@Override
			public void onPageScrollStateChanged(int scrollState) {
			}

		});
	}

	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Written under the same key onCreate reads, so the list type survives recreation.
		savedInstanceState.putInt("my_collections_state", state);
	}

	protected void onResume()
	{
		super.onResume();

		// Reloads the visible tab if a collection change marked it invalid while the activity was
		// paused.
		int index = catalogIndex;
		makesureMyCollectionsResourceListView(index);
		if(listView[index].isInvalid())
		{
			MyCollectionsParam param = new MyCollectionsParam();
			param.m_catalogID = getResources().getIntArray(R.array.catalog_id)[index];
			if (STATE_MY_WISH == state)
				param.m_status = MyCollectionsParam.Status.WISH;
			else if (STATE_MY_DOING == state)
				param.m_status = MyCollectionsParam.Status.DOING;
			else
				param.m_status = MyCollectionsParam.Status.DID;
			listView[index].load(param);
		}
	}

	public void onActivityChanged(boolean isLogined)
	{
		// On logout ActivityManager takes the user back to the previous activity.
		if (!isLogined)
		{
			ActivityManager.getInstance().toPrevActivity(this);
		}
	}

	@Override
	public void onCollectionUpdated(int catalogID, int entryID, UpdateCollectionParam.Status newCollectionStatus,
			UpdateCollectionParam.Status oldCollectionStatus) {

	    // An entry matters here if it moved into or out of the status shown, e.g. on the wish list
	    // a change from WISH to DOING invalidates that entry's catalog tab.
	    if (STATE_MY_WISH==state )
	    {
	    	if(newCollectionStatus == UpdateCollectionParam.Status.WISH ||
		       oldCollectionStatus == UpdateCollectionParam.Status.WISH
	    	)
	    	{
	    		setResourceListViewInvalid(catalogID);
	    	}
	    }
	    else if (STATE_MY_DOING == state )
	    {
	    	if(newCollectionStatus == UpdateCollectionParam.Status.DOING ||
		       oldCollectionStatus == UpdateCollectionParam.Status.DOING
	    	)
	    	{
	    		setResourceListViewInvalid(catalogID);
	    	}
	    }
	    else
	    {
	    	if(newCollectionStatus == UpdateCollectionParam.Status.DID ||
		       oldCollectionStatus == UpdateCollectionParam.Status.DID
	    	)
	    	{
	    		setResourceListViewInvalid(catalogID);
	    	}
	    }
	}

	@Override
	public void onCollectionRemoved(int catalogID, int entryID,
			UpdateCollectionParam.Status oldCollectionStatus) {
		// On removal only the old status counts: the tab is invalidated when the removed entry was
		// in the list shown here.
		if (STATE_MY_WISH==state )
	    {
			if(oldCollectionStatus == UpdateCollectionParam.Status.WISH)
    		{
    			setResourceListViewInvalid(catalogID);
    		}
	    }
	    else if (STATE_MY_DOING == state )
	    {
	    	if(oldCollectionStatus == UpdateCollectionParam.Status.DOING )
    		{
    			setResourceListViewInvalid(catalogID);
    		}
	    }
	    else
	    {
	    	if(oldCollectionStatus == UpdateCollectionParam.Status.DID)
    		{
    			setResourceListViewInvalid(catalogID);
    		}
	    }
	}
}
