/*
 * Builds the app's start screen: a top-10 strip for the default catalog, one navigation button per
 * catalog, and a personal section whose buttons follow the signed-in state. The overrides
 * setLabelText, createTop10 and createSubNavigationList fill the labels, the strip and the catalog
 * buttons for the parent's layout. onCreate reads sizes and sets the theme before calling the
 * parent. It then starts one background URL fetch and appends the personal section and a settings
 * button to the catalog list. UserNavigationList listens to the User singleton and rebuilds its
 * buttons when the active state changes, and Back closes an open search before anything else.
 */
package com.ixmefen.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.ixmefen.api.FetchAPIURL;
import com.ixmefen.api.Navigation;
import com.ixmefen.api.NavigationFactory;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;
import com.ixmefen.utility.Dimension;
import com.ixmefen.widget.BackgroundFactory;
import com.ixmefen.widget.BackgroundFactory.ArrowPos;
import com.ixmefen.widget.Top10View;

public class HomeActivity extends NavigateActivity {
    public static final String PARAM_MY_COLLECTIONS_STATE = "my_collections_state";
    public static final int DEFAULT_CATALOG_ID = 1;
    /**
     * One row of three drawables per catalog button, indexed by the button's position in the
     * navigation array, so that array may hold at most four entries before ICONS[i] throws.
     */
    public static final int[][] ICONS = {
    	{R.drawable.icon_movie_pressed, R.drawable.icon_movie_focus, R.drawable.icon_movie},
    	{R.drawable.icon_teleplay_pressed, R.drawable.icon_teleplay_focus, R.drawable.icon_teleplay},
    	{R.drawable.icon_cartoon_pressed, R.drawable.icon_cartoon_focus, R.drawable.icon_cartoon},
    	{R.drawable.icon_variety_pressed, R.drawable.icon_variety_focus, R.drawable.icon_variety},
    };
    /**
     * Pixel sizes read from dimension resources in onCreate; they are 0 until then.
     */
    public int LABEL_HEIGHT;
    public int TOP_10_HEIGHT;
    /**
     * Kept in sp, converted from the pixel dimension, because the one-argument
     * TextView.setTextSize takes scaled pixels.
     */
    public float LABEL_TEXT_SIZE;
    
	/**
	 * Pending API URL fetch; failure or cancellation sets it back to null, and the null check in
	 * onCreate is what starts a fetch.
	 */
	private FetchAPIURL m_fetchAPIURL;

	@Override
    protected void registerSelf() {
		// Registers this instance with ActivityManager as the home activity; unregisterSelf undoes
		// it.
		ActivityManager.getInstance().registerHomeActivity(this);
	}
	
	@Override
    protected void unregisterSelf() {
		ActivityManager.getInstance().unregisterHomeActivity(this);
	}

	@Override
    public int getLayoutResourceID() {
        return R.layout.home_page;
    }
	
	@Override
    public String getCaptionTitle() {
    	return getResources().getString(R.string.app_name);
	}
	
	@Override
    protected void setLabelText() {
		Resources resources = getResources();
		String recommendation = resources.getString(R.string.recommendation);
		// The hot label is the hot text followed directly by the recommendation text, with no
		// separator.
		String hot_label = resources.getString(R.string.hot) + recommendation;
		((TextView)findViewById(R.id.hot_label)).setText(hot_label);

		String catalogLabel = resources.getString(R.string.catalog);
		((TextView)findViewById(R.id.catalog_label)).setText(catalogLabel);		
    }
	
	@Override
    protected void createTop10() {
		// Forces the top-10 view to TOP_10_HEIGHT, creating linear layout params if it has none,
		// then loads catalog DEFAULT_CATALOG_ID. If the view is not a Top10View the cast fails and
		// the strip stays unloaded.
		try {
			Top10View view = (Top10View)getTop10View();
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, TOP_10_HEIGHT);
			}
			params.height = TOP_10_HEIGHT;
			view.setLayoutParams(params);
			view.load(DEFAULT_CATALOG_ID, true);
		} catch (ClassCastException e) {
		}
	}
	
	@Override
    protected void createSubNavigationList() {
		// Adds one button per navigation string, with a splitter before each button except the
		// first. A click opens NavigateActivity for that catalog index, titled with the button's
		// text and with the app name as the back text.
		final Resources resources = getResources();
		final LinearLayout nav = (LinearLayout)getSubNavigtionListView();

		String[] strs = resources.getStringArray(R.array.navigation);

		int count = strs.length;
    	for(int i =0; i<count; i++) {
    		if (i > 0) {
    			nav.addView(createSplitorView());
    		}

			// Final copies so the anonymous listener can capture the loop index and the array.
			final int sub_index = i;
    		final String[] subnav_strings = strs;
			Button button = createSubNavigationButton(strs[i]);
			button.setBackgroundDrawable(BackgroundFactory.CreateIconIndicatorBtnBkg(
					this, 
					         null, ICONS[i], INDICATORS, ArrowPos.RIGHT));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, NavigateActivity.class);
					intent.putExtra("titleText", subnav_strings[sub_index]);
					intent.putExtra("backText", resources.getString(R.string.app_name));
					intent.putExtra("navigation", 
							NavigationFactory.create(Navigation.getNavigationCatalog(sub_index)));
					ActivityManager.getInstance().toNextActivity(HomeActivity.this, intent);
				}					
			});
			nav.addView(button, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					SUB_NAVIGATION_BUTTON_HEIGHT));
    	}
	}
	
	@Override
	public void onBackPressed() {
		// An active search is closed first; otherwise ActivityManager.exit replaces the default
		// back behaviour.
		if (isSearchOn()) {
			exitSearch();
		} else {
			ActivityManager.getInstance().exit();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Sizes are read first so they are set before the parent's onCreate runs. setTheme also
		// comes before it because a theme must be applied before any view is inflated.
		TOP_10_HEIGHT = (int) getResources().getDimension(R.dimen.home_top10_item_height);
		LABEL_HEIGHT = (int) getResources().getDimension(R.dimen.label_height);
		LABEL_TEXT_SIZE = Dimension.px2sp((int) getResources().getDimension(R.dimen.label_text_size));
				
		setTheme(R.style.theme);

		super.onCreate(savedInstanceState);

		// Fetch API URL
		if (m_fetchAPIURL == null) {
			m_fetchAPIURL = new FetchAPIURL();			

			m_fetchAPIURL.execute(new TaskReceiverEx<Void, Void>() {
				@Override
				public ActivityManager.Activity getActivity() {
					return HomeActivity.this;
				}

				@Override
				protected void doOnFailed() {
					super.doOnFailed();
					m_fetchAPIURL = null;
				}
				
				@Override
				protected void doOnCanceled() {
					super.doOnCanceled();
					m_fetchAPIURL = null;
				}
			}, null);
		}
		
		getSearchPanelView().setBackgroundResource(R.drawable.search_panel_home);
		
		// If catalog_list is not a ViewGroup the cast throws and the personal section and settings
		// button are all skipped.
		try {
			// additional actions for personal navigation list
			ViewGroup catalogList = (ViewGroup)findViewById(R.id.catalog_list);

			if (catalogList != null) {
				TextView label = new TextView(this);
				label.setTypeface(Typeface.create((String)null, Typeface.BOLD));
				
				label.setTextSize(LABEL_TEXT_SIZE);
				label.setTextColor(getResources().getColor(R.color.light));
				label.setShadowLayer(1, 1, 1, getResources().getColor(R.color.black)); //添加阴影
				label.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
				label.setSingleLine();
				label.setBackgroundResource(R.drawable.label);
				label.setText(R.string.my_emule_base);
				
				catalogList.addView(
						label,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, LABEL_HEIGHT));

				UserNavigationList userNavList = new UserNavigationList(this);
				userNavList.setOrientation(LinearLayout.VERTICAL);
				// Fills the list once now; later sign-in changes rebuild it through
				// onActivityChanged.
				userNavList.update();

				catalogList.addView(userNavList, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				catalogList.addView(createSplitorView());

// for setting navigation				
				Button setButton = createSubNavigationButton(getResources().getString(R.string.setting));
				setButton.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this,
							null,
							INDICATORS, ArrowPos.RIGHT));
					
				// Only the left padding is replaced, moving the text in from the edge while
				// keeping the other three paddings.
				setButton.setPadding(SUB_NAVIGATION_BUTTON_TEXT_PADDING, setButton.getPaddingTop(), 
						setButton.getPaddingRight(), setButton.getPaddingBottom());
			
				setButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
							intent.putExtra("backText",
											getResources().getString(R.string.app_name));
						intent.putExtra("titleText",
											getResources().getString(R.string.setting));
						ActivityManager.getInstance().toNextActivity(HomeActivity.this, intent);
						}

				});
				
				catalogList.addView(setButton,
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								SUB_NAVIGATION_BUTTON_HEIGHT));
			}
	
		} catch (ClassCastException e) {
			
		}

		MobclickAgent.updateOnlineConfig(this);
		
		MobclickAgent.onError(this);
		
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
    }

	/**
	 * Personal section of the home screen. Each instance registers itself with the User singleton
	 * and through attachUserActivityListener, so onActivityChanged reaches it when the user's
	 * active state changes.
	 */
	public class UserNavigationList extends LinearLayout implements User.OnActivityListener {
		public UserNavigationList(Context context) {
			super(context);
			
			User.getInstance().addActivityListener(this);
			attachUserActivityListener(this);
		}

		public UserNavigationList(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			User.getInstance().addActivityListener(this);
			attachUserActivityListener(this);
		}
		
		/**
		 * Adds one full-width indicator button whose text is the given string resource, indented
		 * by the sub-navigation text padding.
		 */
		private void addButton(int id, View.OnClickListener clickListener) {
			Button button = createSubNavigationButton(getResources().getString(id));
			button.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(HomeActivity.this,
					null,
					INDICATORS, ArrowPos.RIGHT));
			button.setPadding((int)getResources().getDimension(R.dimen.sub_navigation_button_text_padding), button.getPaddingTop(), 
					button.getPaddingRight(), button.getPaddingBottom());
			button.setOnClickListener(clickListener);
			addView(button, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, SUB_NAVIGATION_BUTTON_HEIGHT));
		}
		
		public void update() {
			update(User.getInstance().isActive());
		}
		
		/**
		 * Clears all children before rebuilding, so repeated calls never duplicate buttons. An
		 * active user gets three buttons, separated by splitters, that open MyCollectionsActivity
		 * in the wish, doing and did states. Otherwise a single sign-in button opens SignActivity.
		 */
		public void update(boolean active) {
			removeAllViews();
			if (active) {
				addButton(R.string.my_wish, new View.OnClickListener() {						
					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.this, MyCollectionsActivity.class);
						intent.putExtra("titleText", UserNavigationList.this.getResources().getString(R.string.my_wish));
						intent.putExtra("backText", UserNavigationList.this.getResources().getString(R.string.app_name));
						// MyCollectionsActivity reads it under PARAM_MY_COLLECTIONS_STATE.
						intent.putExtra(PARAM_MY_COLLECTIONS_STATE, MyCollectionsActivity.STATE_MY_WISH);
						ActivityManager.getInstance().toNextActivity(HomeActivity.this, intent);
					}					
				});
				addView(createSplitorView());
				
				addButton(R.string.my_doing, new View.OnClickListener() {						
					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.this, MyCollectionsActivity.class);
						intent.putExtra("titleText", UserNavigationList.this.getResources().getString(R.string.my_doing));
						intent.putExtra("backText", UserNavigationList.this.getResources().getString(R.string.app_name));
						intent.putExtra(PARAM_MY_COLLECTIONS_STATE, MyCollectionsActivity.STATE_MY_DOING);
						ActivityManager.getInstance().toNextActivity(HomeActivity.this, intent);
					}					
				});
				addView(createSplitorView());
				
				addButton(R.string.my_did, new View.OnClickListener() {						
					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.this, MyCollectionsActivity.class);
						intent.putExtra("titleText", UserNavigationList.this.getResources().getString(R.string.my_did));
						intent.putExtra("backText", UserNavigationList.this.getResources().getString(R.string.app_name));
						intent.putExtra(PARAM_MY_COLLECTIONS_STATE, MyCollectionsActivity.STATE_MY_DID);
						ActivityManager.getInstance().toNextActivity(HomeActivity.this, intent);
					}					
				});					
			} else {
				addButton(R.string.sign_in, new View.OnClickListener() {						
					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.this, SignActivity.class);
						intent.putExtra("titleText", UserNavigationList.this.getResources().getString(R.string.sign_in));
						intent.putExtra("backText", UserNavigationList.this.getResources().getString(R.string.app_name));
						ActivityManager.getInstance().toNextActivity(HomeActivity.this, intent);
					}					
				});
			}
		}

		/**
		 * Rebuilds with the flag passed in rather than reading the User state again.
		 */
		public void onActivityChanged(boolean active) {
			update(active);
		}
	}
}
