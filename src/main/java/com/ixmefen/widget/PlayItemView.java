/*
 * Builds one collapsible entry for a video platform: a header button showing the platform title
 * opens and closes, with an animation, an area listing that platform's episodes. The first time it
 * opens, it builds a scrollable bar of episode ranges in groups of ten and an episode area below
 * it, then clicks the first range. Clicking a range fetches the play links once with
 * FetchPlayLinks, or draws them again from the stored result, as one row per episode with a
 * thumbnail taken from the activity's per-platform image array or fetched and cached. Clicking an
 * episode opens it in WebBrowserActivity and records it as played through SavePlayedURI.
 * SetLinksCount and SetPlatformSearchTitle must be called before the header is first opened,
 * because the range bar, the request and the image cache read those values.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmefen.api.FetchPlayLinks;
import com.ixmefen.api.FetchThumbnail;
import com.ixmefen.api.PlayLinksParam;
import com.ixmefen.api.SavePlayedURI;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.ThumbnailParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.R;
import com.ixmefen.base.WebBrowserActivity;
import com.ixmefen.structure.PlayLinkInfo;
import com.ixmefen.structure.PlayLinksInfo;
import com.ixmefen.utility.DataArray;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.RoundCorner;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PlayItemView extends LinearLayout {
	/**
	 * Horizontal padding in pixels for the header text, converted from 10 dip once per instance.
	 */
	private final int PLAY_HOME_BUTTON_TEXT_PADDING = Dimension.dip2px(10);  //网站标题文字左右边距
	private float ITEM_TEXT_SIZE;             //文字大小	
	private final int PLAY_NUM_TEXT_PADDING = Dimension.dip2px(10);	 //集数文字左右边距
	/**
	 * State drawables for the header's arrow, in pressed, focused, normal order, handed to
	 * BackgroundFactory.CreateIndicatorBtnBkg; the up set is used while the entry is open.
	 */
	public static final int[] INDICATORS_UP = new int[]           //箭头向上
    		  { R.drawable.arrow_up_pressed, 
		 		R.drawable.arrow_up_focus,
		 		R.drawable.arrow_up };
	/**
	 * Down-arrow set, used while the entry is closed, including at construction.
	 */
	public static final int[] INDICATORS_DOWN = new int[]         //箭头向下
    		  { R.drawable.arrow_down_pressed, 
    		    R.drawable.arrow_down_focus,
    	        R.drawable.arrow_down };
	private int 				PLAY_HOME_BUTTON_HEIGHT;              //播放页网站标题的高
	private int                 PLAY_LOADING_HEIGHT;                  //加载背景图的高
	private int                 PLAY_RETRY_HEIGHT;                    //重试时背景图的高
	private float				PLAY_NUM_TEXT_SIZE;                   //集数文字大小
	private int 				PLAY_NUM_BUTTON_HEIGHT;               //集数的高
	public int                  PLAY_THUMBNAIL_HEIGHT;                //截图高
	public int                  PLAY_THUMBNAIL_WIDTH;	              //截图宽
	/**
	 * Every open or close animation runs over this many Handler-posted frames, each changing the
	 * height by the target height divided by 15; a 300px target moves 20px per frame.
	 */
	private final int           expandSpeed = 15;	                  //展开动画的步数
	/**
	 * Once this many thumbnails have been fetched, the next switch between ranges frees the
	 * platform's cached images.
	 */
	private final int           imageCacheCapacity = 500;             //图片缓存区能容纳的最大图片数
	/**
	 * Set through SetLinksCount; decides how many range labels there are and whether the range bar
	 * is shown (only above 10).
	 */
	private int                 linksCount = 0;                       //播放地址的个数
	private LinearLayout        expandedItemView;                     //网站标题展开后的view
	/**
	 * Target height for the header's open and close animations, recomputed by
	 * SetExpandedViewHeight before every toggle.
	 */
	private int  				expandedLinearLayoutHeight = 0;       //展开的那个layout的高
	/**
	 * Null until the first successful fetch; after that, range clicks draw from this result
	 * without a new request.
	 */
	private PlayLinksInfo       m_platformResult;                     //视频站信息
	/**
	 * Selects an episode range: tapping the selected label again does nothing; otherwise the old
	 * label goes back to black, the new one gets the play_text_color state list, and its bounds
	 * are copied into currentPos before the rows are loaded or drawn.
	 */
	private View.OnClickListener num_listener = new View.OnClickListener() {  //集数的监听器
		public void onClick(View v) {
			if (!v.equals(old_text_item)) {
				if (old_text_item != null) {
					old_text_item.setTextColor(getResources().getColor(R.color.black));
					//缓存的缩略图过多时,释放内存
					if (imageSaveCount >= imageCacheCapacity) {
						((ActivityManager.Activity)getContext()).getImageArray(platformSearchTitle).freeAll(true);
						imageSaveCount = 0;
					}
				}
				old_text_item = (TextView) v;
				// If the color list cannot be parsed, the error is swallowed and the label keeps
				// its current color.
				try {
					XmlResourceParser xml = getResources().getXml(R.drawable.play_text_color);
					ColorStateList colors = ColorStateList.createFromXml(getResources(), xml);
					old_text_item.setTextColor(colors);
				} catch (Exception e) {
				}
				// The tag is the Position that setNumText attached to this label.
				Position pos = (Position) v.getTag();
				// The fields are copied rather than replacing the object, because pending
				// thumbnail callbacks read this same currentPos to decide whether their row is
				// still on screen.
				currentPos.start = pos.start;
				currentPos.end = pos.end;
				// While a request is in flight, taps only update currentPos; when the response
				// arrives ShowPlatformInfo draws whichever range was tapped last. The pos passed
				// to load is used only by its retry button.
				if (m_platformResult == null) {
					if (!requestPlatformState) {
						load(m_entryID, pos);
					}
				} else {
					ShowPlatformInfo();
				}
			}
		}
	};
  	/**
  	 * The selected range label; SetExpandedViewHeight also uses whether it is null to tell if
  	 * episode rows have been drawn yet.
  	 */
  	private TextView            old_text_item;                        //刚显示过的集数，比较获得index
  	/**
  	 * Number of episode rows drawn by the last ShowPlatformInfo, used for the height calculations.
  	 */
  	private int                 item_num = 0;                         //缩略图片的个数
  	private int                 num_item_height;                      //集数的高
  	/**
  	 * The added 1 here and above is the one-pixel divider placed before each row.
  	 */
  	private int                 episode_item_height;                  //每一集的高
  	/**
  	 * One-based inclusive episode range of the selected label; it stays (-1, -1) until a range is
  	 * tapped.
  	 */
  	private Position            currentPos;                           //分集文字信息中各个text的位置信息
  	private Button              playHomeItem;
  	private String              platformSearchTitle;                  //平台的getTitle
  	/**
  	 * Incremented for each thumbnail fetched successfully, and reset to zero when the cache is
  	 * freed in num_listener.
  	 */
  	private int                 imageSaveCount = 0;                   //缩略图的计数
  	/**
  	 * The label for episodes 1-10, clicked automatically on the first open.
  	 */
  	private TextView            firstLevelText;                       //第一层的分集对象。
  	private int                 m_entryID;                            //该entry的ID
  	private boolean             isHomeExpand = false;                 //记录home那个layout是否展开
  	private LinearLayout        numItemView;                          //所有的分集数
  	/**
  	 * Set just before FetchPlayLinks runs and cleared by both its callbacks, so a second request
  	 * cannot start meanwhile.
  	 */
  	private boolean             requestPlatformState = false;         //是否正在向platform请求数据
  	/**
  	 * The grow animation of the episode area plays only for the first list drawn; later lists
  	 * replace the content directly.
  	 */
  	private boolean             eposideViewAnimation = false;         //eposideView是否展开动画过
  	
  	private RelativeLayout eposideView;
    /**
     * The tag is the PlayLinkInfo set in ShowPlatformInfo. The browser gets the caption title as
     * back text, the left caption button's text joined to the episode title, and the link's URI.
     * If the context or the caption view is not of the expected type, the ClassCastException is
     * swallowed and the played marking below still runs.
     */
    private View.OnClickListener episode_listener = new View.OnClickListener() { 
    	public void onClick(View v) {
    		PlayLinkInfo link = (PlayLinkInfo)v.getTag();
    		final String uri = link.m_uri;
    		try {
    			CaptionActivity context = (CaptionActivity)PlayItemView.this.getContext();
	    		Intent intent = new Intent(context, WebBrowserActivity.class);
	    		intent.putExtra("backText", context.getCaptionTitle());
	    		intent.putExtra("titleText", ((Button) context.getCaptionLeftView(context.getCaptionView()))
			    		    .getText().toString() + ": " + ((TextView) v.findViewById(R.id.title))
			    		    .getText().toString());
	    		intent.putExtra("urlText", uri);
			    ActivityManager.getInstance().toNextActivity(context, intent);
    		}
		    catch (ClassCastException ex) {
		    
		    }
    		
    		// Runs once per link object: the title turns dark gray, as ShowPlatformInfo also does
    		// for links already played, and the URI is saved in the background.
    		if (false == link.m_played) {
    			((TextView) v.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.gray_dark));
    			link.m_played = true;
	     		   
	    		final ActivityManager.Activity activity = (ActivityManager.Activity)v.getContext();
	    		new SavePlayedURI().execute(new TaskReceiverEx<Void,Boolean>() {
			    	public ActivityManager.Activity getActivity() { return activity; }
			    }, uri);	
    		}
    	}
    };

	/**
	 * Both constructors store the entry ID before Init, since the header they build later loads
	 * play links for it.
	 */
	public PlayItemView(Context context, int entryID) {
		super(context);
		m_entryID = entryID;
		Init();
	}
	
	public PlayItemView(Context context, AttributeSet attrs, int entryID) {
		super(context, attrs);
		m_entryID = entryID;
		Init();
	}
	
	/**
	 * Reads sizes from resources, adds the header button in its closed style with the down arrow,
	 * and registers the open/close toggle.
	 */
	private void Init() {
		// Thumbnails are square, both sides taken from one integer resource.
		PLAY_THUMBNAIL_WIDTH = PLAY_THUMBNAIL_HEIGHT = getResources().getInteger(R.integer.play_page_thumbnail_size);
		ITEM_TEXT_SIZE = Dimension.px2sp((int)getResources().getDimension(R.dimen.play_item_text_size));
	    // Loading, retry and header rows share one height.
	    PLAY_LOADING_HEIGHT = PLAY_HOME_BUTTON_HEIGHT = PLAY_RETRY_HEIGHT = (int)getResources().getDimension(R.dimen.play_home_button_height);
		PLAY_NUM_TEXT_SIZE = Dimension.px2sp((int)getResources().getDimension(R.dimen.play_num_text_size));
		PLAY_NUM_BUTTON_HEIGHT = (int)getResources().getDimension(R.dimen.play_num_button_height);
		//加上分割线的高
		num_item_height = PLAY_NUM_BUTTON_HEIGHT + 1;
		episode_item_height = (int)getResources().getDimension(R.dimen.episode_item_height) + 1;
		currentPos = new Position(-1, -1);
		playHomeItem = new Button(getContext());
		playHomeItem.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(getContext(), EntryView.ALL_RADII, INDICATORS_DOWN, BackgroundFactory.ArrowPos.RIGHT));
		playHomeItem.setTextSize(ITEM_TEXT_SIZE);
		
		SetHomeItemColorStateList(R.drawable.play_close_text_color);
		
		playHomeItem.setSingleLine(true);
		playHomeItem.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		playHomeItem.setPadding(PLAY_HOME_BUTTON_TEXT_PADDING, 0, PLAY_HOME_BUTTON_TEXT_PADDING, 0);
		addView(playHomeItem, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, PLAY_HOME_BUTTON_HEIGHT));
		
		// The target height is recomputed before either branch, since closing shrinks from it and
		// opening grows toward it.
		playHomeItem.setOnClickListener(new View.OnClickListener() {	
    		public void onClick(View v) {
    			SetExpandedViewHeight();
    			if (true == isHomeExpand) {
    				isHomeExpand = false;
    				SetHomeItemColorStateList(R.drawable.play_close_text_color);
    				// The header stays unclickable until the last animation frame, so a second
    				// toggle cannot start over a running one.
    				playHomeItem.setClickable(false);
    				// Closing counts step down from 15: with a 300px target the frames set 300,
    				// 280 … 20; when step reaches 0 the height is set to 0 and the area is hidden.
    				// The integer offset drops any remainder, so a 307px target starts at 300.
    				new Handler().post(new Runnable() {
    					private int step = expandSpeed;
    					public void run() {
    						int offset = expandedLinearLayoutHeight / expandSpeed;
    						LayoutParams lp = (LayoutParams) expandedItemView.getLayoutParams();
    						lp.height = offset * step;
    						expandedItemView.setLayoutParams(lp);
    						step--;
    						
    						if (0 == step) {
    							lp.height = 0;
    							expandedItemView.setLayoutParams(lp);
    							expandedItemView.setVisibility(GONE);
    							playHomeItem.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(getContext(), EntryView.ALL_RADII, INDICATORS_DOWN, BackgroundFactory.ArrowPos.RIGHT));
    							playHomeItem.setPadding(PLAY_HOME_BUTTON_TEXT_PADDING, 0, PLAY_HOME_BUTTON_TEXT_PADDING, 0);
    							playHomeItem.setClickable(true);
    						}
    						else {
    					    	// View.post queues the next frame on the UI thread.
    					    	post(this);
    						}
    					}
    				});
    				//关闭时,释放内存
    				((ActivityManager.Activity)getContext()).getImageArray(platformSearchTitle).freeAll(true);
    			}
    			else {
    				isHomeExpand = true;
    				SetHomeItemColorStateList(R.drawable.play_open_text_color);
    				// The structure is built once: a vertical layout holding a divider with the
    				// scrollable range bar, and then the episode area. Later openings only make it
    				// visible again.
    				if (null == expandedItemView) {
    					//如果是第一次展开，就先new一个，并且显示样式，再统一处理。
    					expandedItemView = new LinearLayout(getContext());
    					expandedItemView.setOrientation(LinearLayout.VERTICAL);
    					//插入所有的分集数：numItemView;
    				    numItemView = new LinearLayout(getContext());
    				    numItemView.setOrientation(LinearLayout.HORIZONTAL);
    				    // setNumText adds the labels to numItemView, so it must be created first.
    				    setNumText(linksCount);
    				    HorizontalScrollView scroll = new HorizontalScrollView(getContext());
    				    scroll.addView(numItemView);
    					LinearLayout ll = new LinearLayout(getContext());
    					ll.setOrientation(LinearLayout.VERTICAL);
    					ll.addView(createSplitorView());
    					ll.addView(scroll);
    					expandedItemView.addView(ll, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));    					
    					
    				    eposideView = new RelativeLayout(getContext());
    				    expandedItemView.addView(eposideView,
    				    						 new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        				addView(expandedItemView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        				//展开后直接点击第一个分集数。firstLevelText
        				if (null != firstLevelText) {
        					//触发点击事件
        					firstLevelText.performClick();        					
        				    //如果没有超过十集，就把分集滚动条去掉
    					    if (linksCount <=10) {
    						    ll.setVisibility(View.GONE);
    					    }          					
        				}
    				}
    				else {
    					expandedItemView.setVisibility(VISIBLE);
    				}
    				
    				playHomeItem.setClickable(false);
    				//展开动画
    				LayoutParams lp = (LayoutParams) expandedItemView.getLayoutParams();
					// Opening starts from zero height and grows by offset per frame for steps 0 to
					// 14, then switches to WRAP_CONTENT so the final size follows the real
					// content. On the first open no row is shown yet, so the target is only the
					// bar height or 0, and the episode area animates separately in
					// ShowPlatformInfo.
					lp.height = 0;
					expandedItemView.setLayoutParams(lp);
					new Handler().post(new Runnable() {
						private int step = 0;
						public void run() {
							int offset = expandedLinearLayoutHeight / expandSpeed;
							LayoutParams lp = (LayoutParams) expandedItemView.getLayoutParams();
							lp.height = offset * step;
							expandedItemView.setLayoutParams(lp);
							step++;
							if (expandSpeed == step) {
								lp.height = LayoutParams.WRAP_CONTENT;
								expandedItemView.setLayoutParams(lp);
								// While open, the header takes top-only corners because the last
								// episode row carries the bottom corners.
								playHomeItem.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(getContext(), EntryView.TOP_RADII, INDICATORS_UP, BackgroundFactory.ArrowPos.RIGHT));
								playHomeItem.setPadding(PLAY_HOME_BUTTON_TEXT_PADDING, 0, PLAY_HOME_BUTTON_TEXT_PADDING, 0);
								playHomeItem.setClickable(true);
							}
							else {
						    	post(this);
							}

						}
					});
    			}
    		}
    	});
	}
	
	/**
	 * Applies a color state list XML resource to the header text; on a parse or read error the
	 * trace is printed and the color stays as it was.
	 */
	private void SetHomeItemColorStateList(int resourceID) {
		XmlResourceParser xml = getResources().getXml(resourceID);
		try {
			playHomeItem.setTextColor(ColorStateList.createFromXml(getResources(), xml));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//计算展开后的高度
	private void SetExpandedViewHeight() {
		if (old_text_item == null) {
			if (linksCount > 10) {
				expandedLinearLayoutHeight = num_item_height;	
			}
			else {
				expandedLinearLayoutHeight=0;
			}
		} else {
			if (linksCount > 10) {
				expandedLinearLayoutHeight = num_item_height + episode_item_height * item_num;	
			}
			else {
				expandedLinearLayoutHeight = episode_item_height * item_num;
			}
		}		
	}
	
	/**
	 * A new one-pixel, full-width divider on each call, since a View can have only one parent.
	 */
	View createSplitorView()
	{
		View splitor = new View(getContext());
		splitor.setBackgroundColor(getResources().getColor(R.color.splitor));
		splitor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		return splitor;
	}
	
	/**
	 * One-based inclusive episode bounds, carried as the tag of each range label and as
	 * currentPos.
	 */
	class Position {
	      private int start;
	      private int end;
	      
	      Position(int s, int e) {
	    	  start = s;
	    	  end = e;
	      }
	      
	      public void clear() {
	    	  start = -1;
	    	  end = -1;
	      }
	      
	}
	
	//给播放地址的个数赋值，用于生成第一层的分集
	public void SetLinksCount(int count) {
		linksCount = count;
	}
	
	//给网站标题赋值
	public void SetPlatformTitle(String title) {
		playHomeItem.setText(title);
	}
	public void SetPlatformSearchTitle(String title) {
		platformSearchTitle = title;
	}		
	//生成分集范围文字，每十集一组
	public void setNumText(int count) {
		int countNum = (count - 1) / 10;
		int lastNum = count % 10;
		for (int i = 0; i <= countNum; i++) {
			TextView t = new TextView(getContext());
			Position pos = new Position(0, 0);
			String num = "";
			if (countNum == i) {
				if (0 == lastNum) {
					pos.start = i * 10 + 1;
					pos.end = (i + 1) * 10;
					num = pos.start + "-" + pos.end;
				} else {
					pos.start = i * 10 + 1;
					pos.end = i * 10 + lastNum;
					num = pos.start + "-" + pos.end;
				}
			} else {
				pos.start = i * 10 + 1;
				pos.end = (i + 1) * 10;
				num = pos.start + "-" + pos.end;
			}
			t.setText(num);
			t.setGravity(Gravity.CENTER);
			t.setTextSize(PLAY_NUM_TEXT_SIZE);
			t.setTextColor(getResources().getColor(R.color.black));
			t.setPadding(PLAY_NUM_TEXT_PADDING, 0, PLAY_NUM_TEXT_PADDING, 0);
			t.setTag(pos);
			t.setOnClickListener(num_listener);
			// The first label is kept so the first open can click it.
			if (0 == i) {
				firstLevelText = t;
			}
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, PLAY_NUM_BUTTON_HEIGHT);
			numItemView.addView(t, param);
		}
	}
  
	 /**
	  * Shows a centered loading view in the episode area, then requests the play links for this
	  * entry and platform. Success stores the result and draws the rows; failure puts up a retry
	  * button that calls load again with the same entry and range.
	  */
	 private void load(final int entryID, final Position pos)
	    {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        // Loading
	        View loading = inflater.inflate(R.layout.loading, null);	
	        
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	        	 
	        RelativeLayout rl = new RelativeLayout(getContext());
	        rl.addView(loading, lp);
	        // Clearing first replaces any earlier rows or retry button.
	        eposideView.removeAllViews();
	        eposideView.addView(createSplitorView());
	        eposideView.addView(rl, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, PLAY_LOADING_HEIGHT));
	        // Post
	        PlayLinksParam param = new PlayLinksParam();
	        param.m_entryID = entryID;
	        // The platform is taken from SetPlatformSearchTitle, so that must run before the first
	        // range click.
	        param.m_platform = platformSearchTitle;
	            
	        requestPlatformState = true;
	        new FetchPlayLinks().execute(new TaskReceiverEx<Void,PlayLinksInfo>()
	            {
	            public ActivityManager.Activity getActivity() { return (ActivityManager.Activity)PlayItemView.this.getContext(); }

	            @Override
	            protected void doOnSucceededNoThrow(PlayLinksInfo r)
	            {
	            	requestPlatformState = false;
	            	m_platformResult = r;
	            	ShowPlatformInfo();
	            }
	            
	    		@Override
	            protected void doOnFailed() {
	            	requestPlatformState = false;
			    	eposideView.removeAllViews();
			    	Button error = new Button(getContext());
			    	error.setText(R.string.load_failed_retry);
			    	error.setTextSize(Dimension.px2sp((int) getResources().getDimension(R.dimen.retry_button_text_size)));
			    	error.setGravity(Gravity.CENTER);
					XmlResourceParser xml = PlayItemView.this.getResources().getXml(R.drawable.button_text_color);
					try {
						error.setTextColor(ColorStateList.createFromXml(PlayItemView.this.getResources(), xml));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					error.setSingleLine();
			    	error.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), EntryView.BOTTOM_RADII));
			    	error.setOnClickListener(new View.OnClickListener() { 
			        	public void onClick(View v) {
			        		load(entryID, pos);
			        	}
			        });
			       
			        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			        RelativeLayout rll = new RelativeLayout(getContext());
			        rll.addView(error, rlp);
			        LinearLayout ll = new LinearLayout(getContext());
			        ll.setOrientation(LinearLayout.VERTICAL);
			        ll.addView(createSplitorView());
			        ll.addView(rll);
			        // The area was already cleared above; clearing again here before adding the
			        // retry layout keeps it as the only content.
			        eposideView.removeAllViews();
			        eposideView.addView(ll, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, PLAY_RETRY_HEIGHT));  
			    }        
	            
	        }, param);
	    }
	 	
	 /**
	  * Draws one row per episode in currentPos. Bounds are one-based and list indexes zero-based:
	  * the range 11-20 gives 10 rows for indexes 10 to 19, and 21-25 gives 5 rows for indexes 20
	  * to 24. The stored link list needs at least currentPos.end entries.
	  */
	 private void ShowPlatformInfo() {
		 int start = 0;
		 int rowCount = 0;
		 // Equal bounds give one row, the same as the general formula.
		 if (currentPos.end == currentPos.start) {
			 rowCount = 1;
		 } else {
			 rowCount = currentPos.end - currentPos.start + 1;
		 }
		 item_num = rowCount;
		 		 
		 LinearLayout ll = new LinearLayout(getContext());
		 ll.setOrientation(LinearLayout.VERTICAL);
		 for (int i = 0; i < rowCount; i++) {
			 start = currentPos.start - 1 + i;
			 final PlayLinkInfo link = m_platformResult.m_playLinks.m_elements.get(start);		 		 				
			 View view = LayoutInflater.from(getContext()).inflate(R.layout.video_grid_item, null);
	   		 TextView title = (TextView) view.findViewById(R.id.title);
	   		 if (link.m_played) {
	   				title.setTextColor(getResources().getColor(R.color.gray_dark));
	   		 }
	   		 title.setText(link.m_title);
	   		 title.setTextSize(Dimension.px2sp((int)getResources().getDimension(R.dimen.episode_text_size)));
	   		 title.setMaxLines(2);
	   		 view.setTag(link);
	   		 view.setOnClickListener(episode_listener);
	   		 
	   		 // Thumbnails are cached per platform title on the activity, at the same index as the
	   		 // link.
	   		 final DataArray<Drawable> images = ((ActivityManager.Activity)getContext()).getImageArray(platformSearchTitle);
	   		 final ImageView imageView = (ImageView) view.findViewById(R.id.image);
	   		 final int imageIndex = start;
	   		 final Drawable image = images.get(imageIndex);
	   		 if (null == image) {
	   			 // The last row shows its image with rounded bottom corners to match its
	   			 // bottom-rounded background; other rows show plain images.
	   			 if ((rowCount - 1) == i) {
	   				imageView.setImageBitmap(DrawableToBitmap(getResources().getDrawable(R.drawable.default_image_square), false, true));
	   			 } else {
	   				imageView.setImageResource(R.drawable.default_image_square);
	   			 }
					final ThumbnailParam thumbParam = new ThumbnailParam();
					thumbParam.m_thumbnailURI = link.m_thumbnailURI;
					thumbParam.m_width = PLAY_THUMBNAIL_WIDTH;
					thumbParam.m_height = PLAY_THUMBNAIL_HEIGHT;
						
					// A fetched thumbnail is always cached and counted, but shown only if its
					// index is still inside the current range. If the user moved from 11-20 to
					// 1-10 meanwhile, index 15 is cached and not applied.
					new FetchThumbnail().execute(new TaskReceiverEx<Void, Drawable>() {
						public ActivityManager.Activity getActivity() { return (ActivityManager.Activity)PlayItemView.this.getContext(); }
						
						@Override
						protected void doOnSucceededNoThrow(Drawable r) {
				        	super.doOnSucceededNoThrow(r);	
				        	images.set(imageIndex, r);
				        	++imageSaveCount;
				        	if (!(imageIndex < currentPos.start - 1 || imageIndex >= currentPos.end))
					        {
				        		// Index end - 1 is the last row of the range, so it gets the
				        		// rounded bottom too.
				        		if (imageIndex == currentPos.end - 1) {
				        			imageView.setImageBitmap(DrawableToBitmap(r, false, true));
				        		} else {
				        			imageView.setImageDrawable(r);
				        		}
				            }
						}
					
						@Override
						protected void doOnFailed() {
				        	//失败时保留默认图片
						}
					}, thumbParam);
	   		 } else {
	   			if ((rowCount - 1) == i) {
	   				imageView.setImageBitmap(DrawableToBitmap(image, false, true));
	   			} else {
	   				imageView.setImageDrawable(image);
	   			}	
	   		 }
	   		 if ((rowCount - 1) == i) {
	   			 view.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), EntryView.BOTTOM_RADII));
	   		 } else {
	   			 view.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), null));
	   		 }
	   		ll.addView(createSplitorView());
	   		ll.addView(view);
		 }
		 // The first list drawn grows from 0 in 15 frames toward the row height times the number
		 // of rows, then ends at WRAP_CONTENT; later lists swap in with no animation.
		 if (false == eposideViewAnimation) {
			 eposideViewAnimation = true;
			 //展开动画
			 LayoutParams lp = (LayoutParams) eposideView.getLayoutParams();
			 lp.height = 0;
			 eposideView.setLayoutParams(lp);
			 eposideView.removeAllViews();
			 eposideView.addView(ll, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));  
			 new Handler().post(new Runnable() {
			 	private int step = 0;
			 	public void run() {
			 		int offset = episode_item_height * item_num / expandSpeed;
			 		LayoutParams lp = (LayoutParams) eposideView.getLayoutParams();
			 		lp.height = offset * step;
			 		eposideView.setLayoutParams(lp);
			 		step++;
			 		if (expandSpeed == step) {
			 			lp.height = LayoutParams.WRAP_CONTENT;
			 			eposideView.setLayoutParams(lp);
			 		}
			 		else {
			 	    	post(this);
			 		}
			 	}
			 });
		 } else {
			 eposideView.removeAllViews();
			 eposideView.addView(ll, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));  
		 }
	 }
	 
	 /**
	  * The drawable must be a BitmapDrawable. The radius is the bitmap width divided by the
	  * image_radian integer resource: a 120px-wide bitmap with a value of 12 gives 10px. The top
	  * flag fills the first pair of the radius array and the bottom flag the last pair, while the
	  * middle pairs stay zero.
	  */
	 private Bitmap DrawableToBitmap(Drawable drawable, boolean top, boolean bottom) {			
		 Bitmap b = ((BitmapDrawable)drawable).getBitmap();
		 float r = (float) b.getWidth() / getResources().getInteger(R.integer.image_radian);
		 float topRadian = top ? r : 0.0f;
 		 float bottomRadian = bottom ? r : 0.0f;
 		 float[] radius = { topRadian, topRadian, 
 				            0.0f, 0.0f,
 				            0.0f, 0.0f,
 				            bottomRadian, bottomRadian };
 		 return RoundCorner.getRoundedCornerBitmap(b, radius, -1, -1);
	 }
	 
	 //取得网站标题按钮
	 public Button GetPlayHomeItem() {
	    return playHomeItem;
	 }

	    // 取得第一层的分集数
	 public TextView GetFirstLevelText() {
	    return firstLevelText;
	 }

}
