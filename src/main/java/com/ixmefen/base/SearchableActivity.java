/*
 * Adds an animated search mode to a captioned screen: entering it collapses the caption, widens
 * the cancel button's area and darkens a mask over the content, and leaving it runs the same steps
 * backwards. Typing in the search field fetches suggestions into a layer on the mask, and running
 * a search replaces that layer with a results panel whose list can be reordered or sent to a
 * filter screen. The flags m_searchOn and m_resourceOn, the frame counter and the lazily built
 * blankLayout are shared by the listeners set up in initSearchControls, the animation runnable and
 * the save and restore code. onCreate must rebuild the caption and search panel before
 * initSearchControls runs, and a saved or passed-in state is replayed by delayed steps that reopen
 * search, refill the field and rerun the search.
 */
package com.ixmefen.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmefen.api.FetchSearchSuggestion;
import com.ixmefen.api.SearchParam;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.utility.Dimension;
import com.ixmefen.widget.ResourceListView;
import com.ixmefen.widget.SuggestionListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Subclasses get the hooks enterSearchFinished and exitSearchFinished, which run once an animation
 * has reached its end state.
 */
public abstract class SearchableActivity extends CaptionActivity{
	/**
	 * Number of message-loop steps each animation takes; every step moves the caption and cancel
	 * area by the remaining distance divided by the steps left plus one.
	 */
	public final static int ANIMATION_FRAME_COUNT 		= 10;
	/**
	 * Mask alpha at the end of the enter animation; each frame adds MASK_MAX_ALPHA /
	 * ANIMATION_FRAME_COUNT, which is 20 with the values here.
	 */
	public final static int MASK_MAX_ALPHA					= 200;

	/**
	 * Main-thread handler that drives the animation frames and the delayed restore steps.
	 */
	private Handler m_hander 				= new Handler();
	/**
	 * Whether search mode is on or being entered; the animation runnable reads it on each frame to
	 * pick its direction.
	 */
	private boolean m_searchOn 			= false;
	/**
	 * True while the results panel from DoSearch is shown; any edit to the search text clears it,
	 * which changes how suggestion replies, the search box click and field focus behave.
	 */
	private boolean m_resourceOn 		= false;
	/**
	 * Caption height measured in onCreate, the height the exit animation returns to.
	 */
	private int		m_captionHeight 	= 0;
	/**
	 * Measured cancel button width plus 10 dp, the width the enter animation grows the button's
	 * parent to.
	 */
	private int		m_cancelBtnWidth	= 0;

	public static final String PARAM_FILTER_DISABLE_PARAM 						= "filterDisableParam";
	/**
	 * Intent key under which the results list's current SearchParam goes to the filter screen.
	 */
	public static final String PARAM_FILTER_SEARCH_NAVIGATION_PARAM 	= "filterSearchNavigationParam";

	public static final int SHOW_FILTER_NAVIGATION_ACTIVITY = 1;
	/**
	 * Request code for the filter screen; onActivityResult loads the returned parameters into the
	 * results list.
	 */
	public static final int SHOW_FILTER_SEARCH_ACTIVITY 		= 2;
	/**
	 * Layer added to the mask to hold suggestions or results; built on first use and dropped when
	 * the search text becomes empty, so the next use builds a fresh one.
	 */
	private FrameLayout blankLayout = null;
	/**
	 * Results list of the current search; DoSearch makes a new one for every search.
	 */
	private ResourceListView m_resourceListView = null;
	/**
	 * Text set by a suggestion click, so the text watcher can tell that one change apart and skip
	 * fetching suggestions for it.
	 */
	private String searchItemText = null;
	/** 请求字段 **/
	private SearchParam m_searchParam = null;
	/** A filter result that came back before the delayed restore made the results list. **/
	private SearchParam m_restoreFilterParam = null;
	/** 恢复字段 **/
	public final static String PARAM_PRE_EDIT_TEXT 			= "preEditText";
	/**
	 * Like the edit text key above, these keys are read from saved state or, when there is none,
	 * from the launch intent's extras in onCreate.
	 */
	public final static String PARAM_PRE_SEARCHON_TEXT 	= "preSearchOn";
	public final static String PARAM_PRE_SEARCH_FILTER	= "preSearchFilter";
	public final static String PARAM_PRE_RESOURCEON_TEXT= "preResourceOn";

	/**
	 * Animation position from 0 (search closed) to ANIMATION_FRAME_COUNT (search open); entering
	 * counts up, leaving counts down.
	 */
	private int		m_frame					= 0;

	/**
	 * Splits the remaining distance over the frames left plus this one, with integer division
	 * truncating toward zero. Example: 50 px to go with 9 frames left gives 50 / 10 = 5 px this
	 * frame.
	 */
	private int calcFrameSize(int sourceSize, int frameCountLeft) {
		return sourceSize / (frameCountLeft + 1);
	}

	/**
	 * Sets the caption view's height, giving it LinearLayout parameters if it has none yet.
	 */
	private void setCaptionHeight(int captionHeight) {
		View layoutCaption = getCaptionView();
		ViewGroup.LayoutParams params = layoutCaption.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
		}
		params.height = captionHeight;
		layoutCaption.setLayoutParams(params);
	}

	/**
	 * Sets the width of the cancel button's parent, which is what the animation grows and shrinks
	 * rather than the button itself.
	 */
	private void setCancelBtnWidth(int cancelBtnWidth) {
		View view = (View)getSearchCancelButton(getSearchPanelView()).getParent();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		}
		params.width = cancelBtnWidth;
		view.setLayoutParams(params);
	}

	/**
	 * Paints the mask black at the given alpha (0 to 255); does nothing when the layout has no
	 * mask.
	 */
	private void setMaskViewAlpha(int maskViewAlpha) {
		View maskView = getMaskView();
		if (null != maskView) {
			maskView.setBackgroundColor(Color.argb(maskViewAlpha, 0, 0, 0));
		}
	}

	/**
	 * One animation step per post: the runnable reposts itself until the counter reaches its end,
	 * then calls the finish method that sets exact final values. Each step reads the current size
	 * and moves toward the target, so it adapts to whatever size the previous step left.
	 */
	private Runnable m_frameRunnable = new Runnable() {
		@Override
		public void run() {
			int frame = 0;
			int	frameSize = 0;
			int captionHeight = 0;
			int cancelBtnWidth = 0;
			if (m_searchOn) {
				m_frame++;
				if (SearchableActivity.ANIMATION_FRAME_COUNT <= m_frame)/** 动画结束 **/ {
					finishEnterSearch();
				} else {
					// Frames still to run after this one. Example: caption height 50 at m_frame 1
					// gives frame 9 and a step of -50 / 10 = -5, so 45; at m_frame 2, -45 / 9 = -5
					// gives 40; finishEnterSearch then sets exactly 0.
					frame = SearchableActivity.ANIMATION_FRAME_COUNT - m_frame;
					captionHeight = getCaptionView().getHeight();
					frameSize 		= calcFrameSize(0 - captionHeight, frame);
					captionHeight = captionHeight + frameSize;
					setCaptionHeight(captionHeight);
					cancelBtnWidth = ((View)getSearchCancelButton(getSearchPanelView()).getParent()).getWidth();
					frameSize 		= calcFrameSize(m_cancelBtnWidth -cancelBtnWidth, frame);
					cancelBtnWidth = cancelBtnWidth + frameSize;
					setCancelBtnWidth(cancelBtnWidth);
					// Alpha climbs by 20 per frame, from 20 at m_frame 1 to 180 at m_frame 9,
					// before finishEnterSearch sets 200.
					setMaskViewAlpha((MASK_MAX_ALPHA / SearchableActivity.ANIMATION_FRAME_COUNT) * m_frame);
					m_hander.post(this);
				}
			} else /** 还原动画 **/ {
				// Reverse run: the caption grows back toward m_captionHeight and the cancel area
				// shrinks toward 0. Example: at m_frame 9 with height 0 and m_captionHeight 50,
				// the step is 50 / 10 = 5.
				m_frame--;
				if (0 >= m_frame)/** 动画结束  **/ {
					finishExitSearch();
				} else {
					frame = 0 + m_frame;
					captionHeight = getCaptionView().getHeight();
					frameSize 		= calcFrameSize(m_captionHeight - captionHeight, frame);
					captionHeight = captionHeight + frameSize;
					setCaptionHeight(captionHeight);
					cancelBtnWidth = ((View)getSearchCancelButton(getSearchPanelView()).getParent()).getWidth();
					frameSize 		= calcFrameSize(0 - cancelBtnWidth, frame);
					cancelBtnWidth = cancelBtnWidth + frameSize;
					setCancelBtnWidth(cancelBtnWidth);
					// Alpha falls by 20 per frame, from 180 at m_frame 9 to 20 at m_frame 1,
					// before finishExitSearch sets 0.
					setMaskViewAlpha((MASK_MAX_ALPHA / SearchableActivity.ANIMATION_FRAME_COUNT) * m_frame);
					m_hander.post(this);
				}
			}
		}
	};

	/**
	 * 初始化搜索面板相关控件
	 */
	protected void initSearchControls(){
		// Views are looked up by id, so this must run after onCreate has added the search panel.
		View box 						= getSearchBox(getSearchPanelView());
		if (null != box){
			box.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// With results showing, a tap on the box only puts the cursor back in the
					// field instead of starting the enter animation again.
					if (m_resourceOn){
						EditText editText 	= (EditText)getSearchPanelView().findViewById(R.id.edit);
						editText.requestFocus();
					}else{
						enterSearch();
					}
				}
			});
		}
		View searchCancelButton = getSearchCancelButton(getSearchPanelView());
		if (null != searchCancelButton){
			searchCancelButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					View searchPanel = getSearchPanelView();
					// Moving focus to layer_focus takes it from the edit field, whose focus
					// listener then hides the keyboard before the search runs.
					searchPanel.findViewById(R.id.layer_focus).requestFocus();
					DoSearch();
					getSearchCancelButton(searchPanel).setEnabled(false);
				}
			});
		}
		View maskView = getMaskView();
		if (null != maskView){
			maskView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Only reached where nothing clickable covers the mask; when blankLayout
					// exists it fills the mask and is clickable, so taps on it do not close
					// search.
					exitSearch();
				}
			});
		}

		final View searchPanel = getSearchPanelView();
		final EditText editView = (EditText)searchPanel.findViewById(R.id.edit);
		editView.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				View clearButton = searchPanel.findViewById(R.id.clear_btn);
				// Any edit shows or hides the clear button and ends results mode.
				int visibility = View.VISIBLE;
				if (s.length() == 0) {
					visibility = View.GONE;
				}
				clearButton.setVisibility(visibility);
				m_resourceOn = false;
				// A change equal to the picked suggestion is the one made by the suggestion click,
				// so the marker is cleared and no suggestions are fetched for it.
				if (s.toString().equals(searchItemText)){
					searchItemText = null;
				}else{
					// Emptying the field removes everything in the mask, results included, and
					// forgets blankLayout so it is rebuilt on next use.
					if (s.length() == 0){
						/** 清空blankLayout **/
						ViewGroup maskView = (ViewGroup)getMaskView();
						if (null != maskView){
							maskView.removeAllViews();
						}
						/** 置空blankLayout **/
						blankLayout = null;
					} else {
						SearchSuggestions(s);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		editView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// When the field regains focus while results are shown, a dark overlay is laid
					// over them; tapping it clears focus and removes the overlay, returning to the
					// results.
					if (m_resourceOn){
						final View resourceMaskView = new View(SearchableActivity.this);
						resourceMaskView.setBackgroundColor(Color.argb(SearchableActivity.MASK_MAX_ALPHA, 0, 0, 0));
						resourceMaskView.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								EditText editText 	= (EditText)getSearchPanelView().findViewById(R.id.edit);
								editText.clearFocus();
								blankLayout.removeView(resourceMaskView);
							}
						});
						if (null == m_resourceListView){
							m_resourceListView = new ResourceListView(SearchableActivity.this){
								@Override
								public int getResourceListViewLayoutResourceID() {
									return R.layout.search_resource_list;
								}
							};
						}
						blankLayout.addView(resourceMaskView);
					}
					/** 显示键盘 **/
					InputMethodManager imm = 	(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Focus gain enables the cancel button and focus loss disables it, along with
					// showing and hiding the keyboard.
					imm.showSoftInput(editView, 0);
					getSearchCancelButton(searchPanel).setEnabled(true);
				}else{
					/** 隐藏键盘 **/
					InputMethodManager imm = 	(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					getSearchCancelButton(searchPanel).setEnabled(false);
				}
			}
		});
		editView.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retVal = false;
				// Enter runs a search from the field's text; returning true stops the key from
				// being handled further.
				if (KeyEvent.KEYCODE_ENTER == keyCode){
					searchPanel.findViewById(R.id.layer_focus).requestFocus();
					DoSearch();
					retVal = true;
				}
				return retVal;
			}
		});
		View clearButton = searchPanel.findViewById(R.id.clear_btn);
		clearButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the text goes through the text watcher, which hides this button and
				// empties the mask.
				editView.setText("");
			}
		});
	}

	/**
	 * 获取搜索建议
	 */
	private void SearchSuggestions(Editable s){
		// Suggestions only apply if the field still holds this exact text when they arrive and no
		// search has started since. Late replies for older input are dropped.
		final String requestText = s.toString();
		// Each call starts its own suggestion task with the current text, plus a watchdog below
		// that cancels the task once it is no longer wanted.
		final FetchSearchSuggestion service = new FetchSearchSuggestion();
		final TaskReceiverEx<Void, ArrayList<Pair<String, String>>> receiver = new TaskReceiverEx<Void, ArrayList<Pair<String, String>>>() {
			@Override
			protected String getClassName() {
				return "FetchSearchSuggestionReceiver";
			}
			@Override
			protected String getResultClassName() {
				return "ArrayList<Pair<String, String>>";
			}
			@Override
			protected void doOnSucceededNoThrow(ArrayList<Pair<String, String>> val) {
				EditText editText 	= (EditText)getSearchPanelView().findViewById(R.id.edit);
				String text = editText.getText().toString();
				// Same check as the watchdog: the reply is used only if the text matches the
				// request and results are not shown.
				if (requestText.equals(text) && !m_resourceOn){/** 搜索合适的输入 **/
					if (val.size() > 0){
						SuggestionListAdapter adapter = new SuggestionListAdapter(SearchableActivity.this, new OnClickListener(){
							@Override
							public void onClick(View v) {
								// The marker is set before setText so the text watcher recognises
								// this change and skips a new suggestion fetch.
								searchItemText = ((Button)v).getText().toString();
								EditText editText 	= (EditText)getSearchPanelView().findViewById(R.id.edit);
								editText.setText(searchItemText);
								editText.clearFocus();
								DoSearch();
							}
						});
						adapter.UpdataData(val);
						ListView listView = new ListView(SearchableActivity.this);
						listView.setHorizontalFadingEdgeEnabled(false);
						listView.setVerticalFadingEdgeEnabled(false);
						listView.setCacheColorHint(Color.TRANSPARENT);
						listView.setAdapter(adapter);
						// blankLayout fills the mask and is clickable, so touches on it do not
						// reach the mask and close search.
						if (null == blankLayout){
							blankLayout = new FrameLayout(SearchableActivity.this);
							blankLayout.setBackgroundResource(R.color.light);
							blankLayout.setClickable(true);
							((ViewGroup)getMaskView()).addView(blankLayout,new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
																																				FrameLayout.LayoutParams.FILL_PARENT));	
						}
						// Replaces any earlier suggestions or results with this list.
						blankLayout.removeAllViews();
						blankLayout.addView(listView);
					}else{
						// An empty reply shows a centred no-result message instead of a list.
						TextView textView = new TextView(SearchableActivity.this);
						textView.setTextSize(Dimension.dip2sp(20));
						textView.setGravity(Gravity.CENTER);
						textView.setText(R.string.no_result);
						textView.setBackgroundResource(R.color.light);
						textView.setClickable(true);
						if (null == blankLayout){
							blankLayout = new FrameLayout(SearchableActivity.this);
							blankLayout.setBackgroundResource(R.color.light);
							blankLayout.setClickable(true);
							((ViewGroup)getMaskView()).addView(blankLayout,new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
																																				FrameLayout.LayoutParams.FILL_PARENT));
						}
						blankLayout.removeAllViews();
						blankLayout.addView(textView);
					}
				}
			}
			@Override
			protected void doOnFailed() {
				super.doOnFailed();
			}
			@Override
			public ActivityManager.Activity getActivity() {
				return SearchableActivity.this;
			}
		};
		service.execute(receiver, s.toString());
		// The watchdog holds the task weakly; once the task is no longer reachable or no longer
		// running, the checks stop.
		final WeakReference<FetchSearchSuggestion> taskReference = new WeakReference<FetchSearchSuggestion>(service);
		final Handler hander = new Handler();
		hander.postDelayed(new Runnable(){
				@Override
				public void run() {
					FetchSearchSuggestion outterTask = taskReference.get();
					if (null != outterTask) {
						if (outterTask.isRunning()) {
							EditText editText 	= (EditText)getSearchPanelView().findViewById(R.id.edit);
							String text = editText.getText().toString();
							// While the field still holds the requested text and no search has
							// started, check again in 500 ms; otherwise cancel the running task.
							if (requestText.equals(text) 	&& !m_resourceOn){/** 搜索合适的输入 **/
								/** 继续检测 **/
								hander.postDelayed(this, 500);
							}else{
								outterTask.cancel();
							}
						}
					}
				}
			}
			,500);
	}

	/**
	 * 搜索
	 */
	protected void DoSearch(){
		// Set first so suggestion replies and watchdog checks still pending see results mode and
		// stand down.
		m_resourceOn = true;
		EditText editText 	= (EditText)getSearchPanelView().findViewById(R.id.edit);
		// A fresh parameter set carries only the keyword; catalogs are cleared.
		m_searchParam = new SearchParam();
		m_searchParam.m_catalogs = null;
		m_searchParam.m_keyword = editText.getText().toString();
		// A new list is made for each search, so the order and filter listeners below act on the
		// latest search's list.
		m_resourceListView = new ResourceListView(SearchableActivity.this){
				@Override
				public int getResourceListViewLayoutResourceID() {
					return R.layout.search_resource_list;
			}
		};
		m_resourceListView.load(m_searchParam);
		// blankLayout is built on first use, as in the suggestion path.
		if (null == blankLayout){
			blankLayout = new FrameLayout(SearchableActivity.this);
			blankLayout.setBackgroundResource(R.color.light);
			blankLayout.setClickable(true);
			((ViewGroup)getMaskView()).addView(blankLayout,new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
																																FrameLayout.LayoutParams.FILL_PARENT));	
		}
		View searchResourcePanel = getLayoutInflater().inflate(R.layout.search_resource_list_panel, null);
		if (null != searchResourcePanel){
			// The panel layout's second child holds the list, which is inserted as that child's
			// first view.
			ViewGroup layoutResList = (ViewGroup)((ViewGroup)searchResourcePanel).getChildAt(1);
			if (null != layoutResList){
				layoutResList.addView(m_resourceListView, 0, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				// The results panel replaces the suggestions or the previous results.
				blankLayout.removeAllViews();
				blankLayout.addView(searchResourcePanel,new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
																																								FrameLayout.LayoutParams.FILL_PARENT));	
				//按钮事件
				RadioGroup group=(RadioGroup)searchResourcePanel.findViewById(R.id.order);
				if (null != group) {
					// With an empty keyword the hits order is checked before the listener is set,
					// so this preset does not trigger a reload.
					if (null == m_searchParam.m_keyword || m_searchParam.m_keyword.length() == 0) {
						RadioButton radBtnByHits = (RadioButton)group.findViewById(R.id.order_by_hits);
						radBtnByHits.setChecked(true);
					}
					group.setOnCheckedChangeListener(new OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Any other id keeps NONE and a null suffix.
							SearchParam.OrderBy orderBy = SearchParam.OrderBy.NONE;
							String cacheKeySuffix = null;
							switch(checkedId){
								case R.id.order_by_rating:
									orderBy = SearchParam.OrderBy.RATING;
									cacheKeySuffix = "@rating";
									break;
								case R.id.order_by_hits:
									orderBy = SearchParam.OrderBy.HITS;
									cacheKeySuffix = "@hits";
									break;
								case R.id.order_by_update_time:
									orderBy = SearchParam.OrderBy.UPDATE_TIME;
									cacheKeySuffix = "@updateTime";
									break;
							}									
							try {
								// The list's current parameters, so a filter applied to it stays.
								SearchParam searchParam = (SearchParam)m_resourceListView.getSearchParam().clone();
								// The cache key changes only when one is set: any earlier order
								// suffix from '@' on is cut off and the new one added. Example:
								// "abc@hits" with rating checked becomes "abc" + "@rating" =
								// "abc@rating".
								if (null != searchParam.m_cacheKey && searchParam.m_cacheKey.length() > 0) {
									int k = searchParam.m_cacheKey.indexOf('@');
									if (-1 != k) {
										searchParam.m_cacheKey = searchParam.m_cacheKey.substring(0, k);
									}
									searchParam.m_cacheKey = searchParam.m_cacheKey + cacheKeySuffix;
								}
								searchParam.m_orderBy = orderBy;
								// A new order starts again at the first page.
								searchParam.m_page = 1;
								m_resourceListView.load(searchParam);										
							}catch(CloneNotSupportedException e){
								e.printStackTrace();
							}
						}
					});
				}
				Button 	filterButton 	= (Button)searchResourcePanel.findViewById(R.id.filter);
				filterButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The filter screen gets the list's current parameters, and its result
						// comes back through onActivityResult under SHOW_FILTER_SEARCH_ACTIVITY.
						Intent filterSearchActivity = new Intent(SearchableActivity.this, FilterHomeActivity.class);
						filterSearchActivity.putExtra("backText", getCaptionTitle());
						filterSearchActivity.putExtra("titleText", getResources().getString(R.string.filter));
						filterSearchActivity.putExtra(PARAM_FILTER_SEARCH_NAVIGATION_PARAM, m_resourceListView.getSearchParam());
						startActivityForResult(filterSearchActivity, SHOW_FILTER_SEARCH_ACTIVITY);
					}
				});
			}
		}
	}

	/**
	 * Default search panel for layouts that lack one; onCreate appends it to the root view.
	 * Subclasses may override it.
	 */
	public View createSearchPanelView(){
		return getLayoutInflater().inflate(R.layout.search_panel, null);
	}

	/**
	 * Panel, box, cancel button and mask are all found by id in the activity's whole layout.
	 */
	public View getSearchPanelView(){
		return findViewById(R.id.search_panel);
	}

	public View getSearchBox(View searchPanelView){
		return findViewById(R.id.search_box);
	}

	public View getSearchCancelButton(View searchPanelView){
		return findViewById(R.id.cancel_btn);
	}

	/**
	 * Code that adds suggestion or result layers casts the mask to ViewGroup.
	 */
	public View getMaskView(){
		return findViewById(R.id.mask);
	}

	/**
	 * 进入搜索
	 */
	public void enterSearch(){
		// The first call starts the enter animation; while search is already on, it only refocuses
		// the field and shows the keyboard.
		if (false == m_searchOn){
			m_searchOn = true;
			View maskView = getMaskView();
			if (null != maskView){
				maskView.setVisibility(View.VISIBLE);
			}
			m_hander.post(m_frameRunnable);
		} else {
			View searchPanel = getSearchPanelView();
			searchPanel.findViewById(R.id.edit).requestFocus();
			InputMethodManager imm = 	(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchPanel.findViewById(R.id.edit), 0);
		}
	}

	/**
	 * 进入搜索完毕
	 */
	public void finishEnterSearch(){
		// Sets every animated value to its end, so calling it directly skips the animation, as the
		// restore in onCreate does.
		m_searchOn = true;
		m_frame = SearchableActivity.ANIMATION_FRAME_COUNT;
		setCaptionHeight(0);
		setCancelBtnWidth(m_cancelBtnWidth);
		setMaskViewAlpha(MASK_MAX_ALPHA);

		View searchPanelView = getSearchPanelView();
		// Swaps the placeholder row for the live input row before focusing the field.
		searchPanelView.findViewById(R.id.edit_no_input).setVisibility(View.GONE);
		searchPanelView.findViewById(R.id.edit_input).setVisibility(View.VISIBLE);
		EditText editText 	= (EditText)searchPanelView.findViewById(R.id.edit);
		editText.requestFocus();
		InputMethodManager imm = 	(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchPanelView.findViewById(R.id.edit), 0);
		enterSearchFinished();
	}

	/** in base class, do nothing **/
	protected void enterSearchFinished(){
	}

	/**
	 * 退出搜索
	 */
	public void exitSearch(){
		// Does nothing unless search is on.
		if (true == m_searchOn){
			m_searchOn = false;

			View searchPanelView = getSearchPanelView();
			EditText editText 	= (EditText)searchPanelView.findViewById(R.id.edit);
			/** 隐藏键盘 **/
			InputMethodManager imm = 	(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// Clearing the text runs the text watcher, which empties the mask, drops blankLayout
			// and ends results mode before the exit animation starts.
			editText.setText("");
			searchPanelView.findViewById(R.id.edit_input).setVisibility(View.GONE);
			searchPanelView.findViewById(R.id.edit_no_input).setVisibility(View.VISIBLE);
			m_hander.post(m_frameRunnable);
		}
	}

	/**
	 * 退出搜索完毕
	 */
	public void finishExitSearch(){
		// Sets the caption back to the height measured in onCreate, the cancel area to zero width
		// and the mask to transparent and hidden.
		m_searchOn = false;
		m_frame = 0;
		setCaptionHeight(m_captionHeight);
		setCancelBtnWidth(0);
		setMaskViewAlpha(0);
		View maskView = getMaskView();
		if (null != maskView){
			maskView.setVisibility(View.GONE);
		}
		exitSearchFinished();
	}

	/** in base class, do nothing **/
	protected void exitSearchFinished(){
	}

	/**
	 * 是否处于搜索状态
	 * @return boolean
	 */
	public boolean isSearchOn(){
		return m_searchOn;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case SHOW_FILTER_SEARCH_ACTIVITY:
				// Only an OK result from the filter screen is used; its parameters arrive under
				// the "filter_search" extra.
				if (resultCode == RESULT_OK){
					SearchParam searchParam = (SearchParam) data.getSerializableExtra("filter_search");
					if (null == m_resourceListView) {
						// Recreated while the filter screen was open: the delayed restore makes the
						// list and then loads these.
						m_restoreFilterParam = searchParam;
					} else {
						m_resourceListView.load(searchParam);
					}
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The root must be a ViewGroup; otherwise the ClassCastException below is swallowed
			// and no search UI is set up.
			ViewGroup layoutRoot = (ViewGroup)getRootView();
			if (layoutRoot != null) {
				View layoutCaption = getCaptionView();
				// The caption has not been laid out yet, so it is measured unconstrained to get
				// the height the exit animation restores.
				layoutCaption.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				m_captionHeight = layoutCaption.getMeasuredHeight();
				// The caption moves into a new RelativeLayout that takes the caption id, keeps the
				// measured height and pins the real caption to its bottom; that wrapper goes first
				// in the root.
				layoutRoot.removeView(layoutCaption);
				layoutCaption.setId(R.id.real_caption);
				RelativeLayout layoutTitle = new RelativeLayout(this);
				layoutTitle.setId(R.id.caption);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutTitle.addView(layoutCaption, params);
				layoutRoot.addView(layoutTitle, 0, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, m_captionHeight));
				View searchPanel = getSearchPanelView();
				// A layout without its own search panel gets the default one added after the other
				// children.
				if (searchPanel == null) {
					searchPanel = createSearchPanelView();
					if (searchPanel != null) {
						searchPanel.setId(R.id.search_panel);
						layoutRoot.addView(searchPanel, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					}
				}
				View cancelBtn = getSearchCancelButton(getSearchPanelView());
				if (cancelBtn != null){
					cancelBtn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					// Target width for the enter animation: the button's natural width plus 10 dp.
					m_cancelBtnWidth = cancelBtn.getMeasuredWidth() + Dimension.dip2px(10);
				}
				// The listeners need the panel and cancel button found above, so this runs after
				// they exist.
				initSearchControls();
				// Without saved state the launch extras are read with the same keys, so a caller
				// can open the screen straight into search.
				if (null == savedInstanceState){
					savedInstanceState = getIntent().getExtras();
				}
				if (null != savedInstanceState){
					final SearchParam preSearchParam 	= (SearchParam)savedInstanceState.getSerializable(PARAM_PRE_SEARCH_FILTER);
					final String curText 				= savedInstanceState.getString(PARAM_PRE_EDIT_TEXT);
					m_searchOn 									= savedInstanceState.getBoolean(PARAM_PRE_SEARCHON_TEXT);
					final boolean doSearch		= savedInstanceState.getBoolean(PARAM_PRE_RESOURCEON_TEXT);
					m_searchParam = preSearchParam;
					// Restoring waits 500 ms, then opens search without animation and refills the
					// field with the cursor at the end; refilling fires the text watcher as typing
					// would.
					m_hander.postDelayed(new Runnable(){
							@Override
							public void run() {
								if (m_searchOn) /** 还在搜索状态 **/ {
									View maskView = getMaskView();
									if (null != maskView){
										maskView.setVisibility(View.VISIBLE);
									}
									finishEnterSearch();
									final EditText editText 	= (EditText)getSearchPanelView().findViewById(R.id.edit);
									editText.setText(curText);
									Selection.setSelection(editText.getText(), editText.getText().length());
									m_hander.postDelayed(new Runnable(){
											@Override
											public void run() {
												// If results were showing, 600 ms later the search
												// is rerun and the saved order's button is clicked,
												// which reloads through the order listener when that
												// changes the checked button.
												if (doSearch){
													editText.clearFocus();
													DoSearch();
													// The order is restored in the panel that DoSearch has just shown.
													View searchResourcePanel = blankLayout.getChildAt(0);
													if (null != searchResourcePanel)	{
														if (preSearchParam.m_orderBy.equals(SearchParam.OrderBy.RATING)) {
															RadioButton radBtn = (RadioButton)searchResourcePanel.findViewById(R.id.order_by_rating);
															radBtn.performClick();
														} else if (preSearchParam.m_orderBy.equals(SearchParam.OrderBy.HITS)) { 
															RadioButton radBtn = (RadioButton)searchResourcePanel.findViewById(R.id.order_by_hits);
															radBtn.performClick();
														} else if (preSearchParam.m_orderBy.equals(SearchParam.OrderBy.UPDATE_TIME)) {
															RadioButton radBtn = (RadioButton)searchResourcePanel.findViewById(R.id.order_by_update_time);
															radBtn.performClick();
														}
													}
													// A filter result that arrived before the list
													// existed is applied last, after the order.
													if (null != m_restoreFilterParam) {
														m_resourceListView.load(m_restoreFilterParam);
														m_restoreFilterParam = null;
													}
												}
											}
										}
										,600);
								}
							}
						}
						,500);
				}
			}
		} catch (ClassCastException e) {
		}			
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the field text, both mode flags and a copy of the list's parameters reset to page
		// 1; the parameters are left out when no results list has been made.
		EditText editText 	= (EditText)getSearchPanelView().findViewById(R.id.edit);
		outState.putString(PARAM_PRE_EDIT_TEXT, editText.getText().toString());
		outState.putBoolean(PARAM_PRE_SEARCHON_TEXT, m_searchOn);
		outState.putBoolean(PARAM_PRE_RESOURCEON_TEXT, m_resourceOn);
		try {
			if (null != m_resourceListView){
				SearchParam param = (SearchParam)m_resourceListView.getSearchParam().clone();
				param.m_page = 1;
				outState.putSerializable(PARAM_PRE_SEARCH_FILTER, param);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// The device search key opens this panel; returning false reports that no system search
		// was started.
		enterSearch();
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back closes search mode first; only when search is off does it leave the screen.
		if (m_searchOn){	/** 退出搜索界面 **/
			exitSearch();
		}else{
			super.onBackPressed();
		}
	}
}
