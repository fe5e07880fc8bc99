/*
 * Shows and edits the user's collection status (wish, doing, did) for one catalog entry. update()
 * stores the catalog and entry IDs and either shows a tip when signed out or calls load(), which
 * fetches the status asynchronously and switches among four child views (loading, collect info,
 * retry button, tip text), hiding the previous one, with m_visibleView holding the one shown. Wish
 * and remove call User directly, while doing and did open CommentActivity carrying the update
 * parameters. A click made while the user check fails is kept in m_peddingClickView and replayed
 * when onActivityChanged reports a sign-in. Collection update and remove callbacks for the same
 * entry reload or reset the panel.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixmefen.api.FetchCollection;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.UpdateCollectionParam;
import com.ixmefen.api.UpdateCollectionParam.Status;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.CommentActivity;
import com.ixmefen.base.R;
import com.ixmefen.structure.CollectionInfo;
import com.ixmefen.user.User;
import com.ixmefen.utility.Dimension;

public class CollectPanel extends LinearLayout implements User.OnActivityListener, User.OnCollectionListener {
	
	/**
	 * The Context is cast to ActivityManager.Activity, so any other Context throws
	 * ClassCastException. The panel registers as activity and collection listener both on the User
	 * singleton and with the hosting activity before the buttons are wired.
	 */
	public CollectPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		ActivityManager.Activity activity = (ActivityManager.Activity)context;
		LayoutInflater.from(activity).inflate(R.layout.collect_panel, this, true);
		
		User.getInstance().addActivityListener(this);
		activity.attachUserActivityListener(this);
		User.getInstance().addCollectionListener(this);
		activity.attachUserCollectionListener(this);
		
		initButtonListener();
	}
	
	/**
	 * Performs the same setup as the two-argument constructor; a change to one must be made to the
	 * other.
	 */
	public CollectPanel(Context context) {
		super(context);

		ActivityManager.Activity activity = (ActivityManager.Activity)context;
		LayoutInflater.from(activity).inflate(R.layout.collect_panel, this, true);
		
		User.getInstance().addActivityListener(this);
		activity.attachUserActivityListener(this);
		User.getInstance().addCollectionListener(this);
		activity.attachUserCollectionListener(this);
		
		initButtonListener();
	}
	
	/**
	 * Gives callers the same previous status that the status buttons send with each update or
	 * removal.
	 */
	public Status getPrevStatus() {
		return m_prevStatus;
	}
	
	/**
	 * Wires the modify toggle, the three status buttons and the remove button. It runs after
	 * inflation in each constructor, because every findViewById here needs the inflated
	 * collect_panel layout.
	 */
	private void initButtonListener() {
		final View collectInfoView = findViewById(R.id.collect_info);
		CheckBox modifyButton = (CheckBox)collectInfoView.findViewById(R.id.modify);
		modifyButton.setVisibility(View.VISIBLE);
		// INDICATORS supplies the four arrow drawables for the toggle background, with the arrow
		// on the right.
		modifyButton.setBackgroundDrawable(BackgroundFactory.CreateCheckBoxBtnBkg(getContext(), INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
		modifyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View panelView = findViewById(R.id.choose_status_panel);
				// Checking opens the status chooser and sets the info view's bottom padding to 0;
				// unchecking hides the chooser and sets bottom padding equal to the top padding.
				if (isChecked) {
					panelView.setVisibility(View.VISIBLE);
					collectInfoView.setPadding(collectInfoView.getPaddingLeft(), collectInfoView.getPaddingTop(), 
							collectInfoView.getPaddingRight(), 0);
					// The scroll is posted so it runs after the now-visible chooser has been laid
					// out. Scrolling to child height minus ScrollView height shows the bottom,
					// e.g. content 1200 and view 800 scrolls to y=400. The activity must contain
					// an R.id.over_scroll ScrollView.
					post(new Runnable() {
						public void run() {
							ScrollView scrollView = (ScrollView)((ActivityManager.Activity)getContext()).findViewById(R.id.over_scroll);
							scrollView.scrollTo(0, scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getHeight());
						}
					});
				}
				else {
					panelView.setVisibility(View.GONE);
					collectInfoView.setPadding(collectInfoView.getPaddingLeft(), collectInfoView.getPaddingTop(), 
							collectInfoView.getPaddingRight(), collectInfoView.getPaddingTop());
				}
			}
		});
		
		RadioGroup statusGroup = (RadioGroup)findViewById(R.id.status_group);
		View button = statusGroup.findViewById(R.id.wish);
		// used as left radio button
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the user check passes, WISH is sent straight to User with the current IDs and
				// previous status; otherwise the clicked view is kept so onActivityChanged can
				// replay it after sign-in.
				if (checkUserActivity()) {
					UpdateCollectionParam param = new UpdateCollectionParam();
					param.m_entryID = m_entryID;
					param.m_status = Status.WISH;
					User.getInstance().updateCollection((ActivityManager.Activity)getContext(), m_catalogID, param, m_prevStatus);
				}
				else {
					m_peddingClickView = v;
				}
			}
		});
		
		button = statusGroup.findViewById(R.id.doing);
		// used as middle radio button
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike wish, doing opens CommentActivity instead of updating directly. The
				// update parameters, catalog ID and, only when non-null, the previous status as
				// its string form travel as extras.
				if (checkUserActivity()) {
					CaptionActivity captionActivity = (CaptionActivity)v.getContext();
					Intent intent = new Intent(captionActivity, CommentActivity.class);
					intent.putExtra("backText", getResources().getString(R.string.back));
					// The title is built as the "I" string, the status text, ": " and the caption
					// title.
					intent.putExtra("titleText", 
							getResources().getString(R.string.I) + 
							getResources().getString(R.string.status_doing) + 
							COLON + 
							captionActivity.getCaptionTitle());
					UpdateCollectionParam param = new UpdateCollectionParam();
					param.m_entryID = m_entryID;
					param.m_status = Status.DOING;
					intent.putExtra("updateCollection", param);
					intent.putExtra("catalogID", m_catalogID);
					if (m_prevStatus != null) {
						intent.putExtra("prevStatus", m_prevStatus.toString());
					}
					captionActivity.postIntent(intent);
				}
				else {
					m_peddingClickView = v;
				}
			}
		});
		
		button = statusGroup.findViewById(R.id.did);
		// used as right radio button
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Follows the same flow as the doing button, with Status.DID and the did status
				// string in the title.
				if (checkUserActivity()) {
					CaptionActivity captionActivity = (CaptionActivity)v.getContext();
					Intent intent = new Intent(captionActivity, CommentActivity.class);
					intent.putExtra("backText", getResources().getString(R.string.back));
					intent.putExtra("titleText", 
							getResources().getString(R.string.I) + 
							getResources().getString(R.string.status_did) + 
							COLON +  
							captionActivity.getCaptionTitle());
					UpdateCollectionParam param = new UpdateCollectionParam();
					param.m_entryID = m_entryID;
					param.m_status = Status.DID;
					intent.putExtra("updateCollection", param);
					intent.putExtra("catalogID", m_catalogID);
					if (m_prevStatus != null) {
						intent.putExtra("prevStatus", m_prevStatus.toString());
					}
					captionActivity.postIntent(intent);
				}
				else {
					m_peddingClickView = v;
				}
			}
		});
		
		// remove button
		findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkUserActivity()) {
					// m_prevStatus is passed as is and is null when no collected status has
					// loaded.
					User.getInstance().removeCollection((ActivityManager.Activity)getContext(), m_catalogID, m_entryID, m_prevStatus);
				}
				else {
					m_peddingClickView = v;
				}
			}
		});
	}
	
	/**
	 * Delegates to User. The dialog click listener clears the pending click, so a click stored
	 * before the dialog was answered is not replayed later.
	 */
	private boolean checkUserActivity() {
		return User.getInstance().checkUserActivity(getContext(), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_peddingClickView = null;
			}
		});
	}
	
	/**
	 * The IDs stay 0 until this is called, so button clicks before it send entry and catalog 0.
	 */
	public void update(boolean signIn, int catalogID, int entryID) {
		m_catalogID = catalogID;
		m_entryID = entryID;
		
		// The signed-out path shows the same not-collected tip as showNoCollected but leaves
		// m_prevStatus unchanged.
		if (!signIn) {
			showNoSignIn();
		}
		else {
			load(m_entryID);
		}
	}
	
	/**
	 * Each call collapses the chooser, unchecks the modify toggle and shows the loading view, then
	 * runs FetchCollection for entryID; its callbacks fill the info view or show the retry button.
	 */
	private void load(final int entryID) {
		// hide the choose status panel
		View choosePanelView = findViewById(R.id.choose_status_panel);
		choosePanelView.setVisibility(View.GONE);
		CheckBox modifyButton = (CheckBox)findViewById(R.id.modify);
		modifyButton.setChecked(false);

		// show the loading view
		View loadingView = findViewById(R.id.loading);
		// Views are swapped only when a different one is requested; the old one becomes INVISIBLE,
		// not GONE, so it keeps its layout space.
		if (m_visibleView != loadingView) {
			if (m_visibleView != null) {
				m_visibleView.setVisibility(View.INVISIBLE);
			}
			loadingView.setVisibility(View.VISIBLE);
			m_visibleView = loadingView;
		}
		
		final ActivityManager.Activity activity = (ActivityManager.Activity)getContext();
		
		new FetchCollection().execute(new TaskReceiverEx<Void, CollectionInfo>() {
			public ActivityManager.Activity getActivity() {
				return activity;
			}

			protected void doOnSucceededNoThrow(CollectionInfo result) {
				super.doOnSucceededNoThrow(result);
				// A null status means the entry is not in the user's collection.
				if (result.m_status == null) {
					// not collected
					showNoCollected();
				}
				else {
					View collectInfoView = findViewById(R.id.collect_info);
					if (m_visibleView != collectInfoView) {
						if (m_visibleView != null) {
							m_visibleView.setVisibility(View.INVISIBLE);
						}
						collectInfoView.setPadding(collectInfoView.getPaddingLeft(), collectInfoView.getPaddingTop(), 
								collectInfoView.getPaddingRight(), collectInfoView.getPaddingTop());
						collectInfoView.setVisibility(View.VISIBLE);
						m_visibleView = collectInfoView;
					}
					
					TextView statusText = (TextView)collectInfoView.findViewById(R.id.status_text);
					RadioGroup statusGroup = (RadioGroup)findViewById(R.id.status_group);
					// For each known status the matching radio is checked, m_prevStatus is set and
					// that status's button is hidden; the other two are restyled as left and right
					// halves, e.g. for "doing", wish becomes left and did becomes right.
					if (result.m_status.equals("wish")) {
						statusText.setText(getResources().getString(R.string.I) + getResources().getString(R.string.status_wish));
						statusGroup.check(R.id.wish);
						m_prevStatus = Status.WISH;
						
						statusGroup.findViewById(R.id.wish).setVisibility(View.GONE);
						View middleButton = statusGroup.findViewById(R.id.doing);
						middleButton.setBackgroundResource(R.drawable.left_transparent_radio);
						middleButton.setVisibility(View.VISIBLE);
						View rightButton = statusGroup.findViewById(R.id.did);
						rightButton.setBackgroundResource(R.drawable.right_transparent_radio);
						rightButton.setVisibility(View.VISIBLE);
					}
					else if (result.m_status.equals("doing")) {
						statusText.setText(getResources().getString(R.string.I) + getResources().getString(R.string.status_doing));
						statusGroup.check(R.id.doing);
						m_prevStatus = Status.DOING;
						
						statusGroup.findViewById(R.id.doing).setVisibility(View.GONE);
						View leftButton = statusGroup.findViewById(R.id.wish);
						leftButton.setBackgroundResource(R.drawable.left_transparent_radio);
						leftButton.setVisibility(View.VISIBLE);
						View rightButton = statusGroup.findViewById(R.id.did);
						rightButton.setBackgroundResource(R.drawable.right_transparent_radio);
						rightButton.setVisibility(View.VISIBLE);
					}
					else if (result.m_status.equals("did")) {
						statusText.setText(getResources().getString(R.string.I) + getResources().getString(R.string.status_did));
						statusGroup.check(R.id.did);
						m_prevStatus = Status.DID;
						
						statusGroup.findViewById(R.id.did).setVisibility(View.GONE);
						View leftButton = statusGroup.findViewById(R.id.wish);
						leftButton.setBackgroundResource(R.drawable.left_transparent_radio);
						leftButton.setVisibility(View.VISIBLE);
						View middleButton = statusGroup.findViewById(R.id.doing);
						middleButton.setBackgroundResource(R.drawable.right_transparent_radio);
						middleButton.setVisibility(View.VISIBLE);
					}
					else {
						statusText.setVisibility(View.GONE);
						showNoCollected();
						return;
					}
					statusText.setVisibility(View.VISIBLE);
					findViewById(R.id.remove).setVisibility(View.VISIBLE);

					StarRatingView starRating = (StarRatingView)collectInfoView.findViewById(R.id.star_rating);
					// The rating shows only for doing or did with a score above zero; wish never
					// shows a rating.
					if (!result.m_status.equals("wish") && 
							Float.compare(result.m_score, 0.0f) > 0) {
						starRating.setVisibility(View.VISIBLE);
						starRating.setRating(result.m_score);
					}
					else {
						starRating.setVisibility(View.GONE);
					}
				}
			}
			
			protected void doOnFailed() {
				super.doOnFailed();
				
				// On failure the retry button replaces the current view, full width and as tall as
				// its parent is at that moment; clicking it reruns load with this entryID.
				Button retryButton = (Button)findViewById(R.id.retry);
				if (m_visibleView != retryButton) {
					if (m_visibleView != null) {
						m_visibleView.setVisibility(View.INVISIBLE);
					}
					retryButton.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(activity, EntryView.ALL_RADII));
					retryButton.setVisibility(View.VISIBLE);
					retryButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ((View)retryButton.getParent()).getHeight()));
					m_visibleView = retryButton;

					retryButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							load(entryID);
						}
					});
				}
			}
		}, entryID);
	}
	
	/**
	 * Shows the not-collected tip for a signed-out user without clearing m_prevStatus.
	 */
	private void showNoSignIn() {
		showTipText(R.string.not_collected);
	}
	
	/**
	 * Clearing m_prevStatus makes later updates or removals send a null previous status.
	 */
	private void showNoCollected() {
		m_prevStatus = null;
		showTipText(R.string.not_collected);
	}
	
	/**
	 * After switching to the tip text, the chooser opens with no radio checked and all three
	 * buttons visible as left, center and right segments, and the remove button hidden.
	 */
	private void showTipText(int resID) {
		TextView tipText = (TextView)findViewById(R.id.tip_text);
		if (m_visibleView != tipText) {
			if (m_visibleView != null) {
				m_visibleView.setVisibility(View.INVISIBLE);
			}

			tipText.setVisibility(View.VISIBLE);
			m_visibleView = tipText;
		}
		
		tipText.setText(resID);
		tipText.setTextSize(Dimension.px2sp((int)getResources().getDimension(R.dimen.entry_text_size_2)));
		
		View choosePanelView = findViewById(R.id.choose_status_panel);
		choosePanelView.setVisibility(View.VISIBLE);
		
		RadioGroup statusGroup = (RadioGroup)choosePanelView.findViewById(R.id.status_group);
		statusGroup.clearCheck();
		
		RadioButton button = (RadioButton)statusGroup.findViewById(R.id.wish);
		// used as left radio button
		button.setBackgroundResource(R.drawable.left_transparent_radio);
		button.setTextSize(Dimension.px2sp((int)getResources().getDimension(R.dimen.entry_text_size_5)));
		button.setVisibility(View.VISIBLE);
		
		button = (RadioButton)statusGroup.findViewById(R.id.doing);
		// used as middle radio button
		button.setBackgroundResource(R.drawable.center_transparent_radio);
		button.setTextSize(Dimension.px2sp((int)getResources().getDimension(R.dimen.entry_text_size_5)));
		button.setVisibility(View.VISIBLE);

		button = (RadioButton)statusGroup.findViewById(R.id.did);
		// used as right radio button
		button.setBackgroundResource(R.drawable.right_transparent_radio);
		button.setTextSize(Dimension.px2sp((int)getResources().getDimension(R.dimen.entry_text_size_5)));
		button.setVisibility(View.VISIBLE);
		
		choosePanelView.findViewById(R.id.remove).setVisibility(View.GONE);
	}
	
	@Override
	public void onCollectionUpdated(int catalogID, int entryID, UpdateCollectionParam.Status newStatus,
			UpdateCollectionParam.Status oldStatus) {
		// Events for other entries are ignored; for this entry the status is fetched again so the
		// panel matches the change.
		if (entryID == m_entryID) {
			load(entryID);
		}
	}
	
	@Override
	public void onCollectionRemoved(int catalogID, int entryID, Status prevStatus) {
		// A removal of this entry resets the panel to not collected without a fetch.
		if (entryID == m_entryID) {
			showNoCollected();
		}
	}

	@Override
	public void onActivityChanged(boolean signIn) {
		// The panel is refreshed for the new sign-in state first, then a click made while signed
		// out is replayed; the pending click is cleared either way.
		update(signIn, m_catalogID, m_entryID);
		if (signIn && m_peddingClickView != null) {
		    m_peddingClickView.performClick();
		}
		m_peddingClickView = null;
	}

	/**
	 * Set only by update() and used by every update and removal call.
	 */
	private int m_catalogID;
	private int m_entryID;
	/**
	 * The child currently shown among loading, collect info, retry and tip text; null until the
	 * first switch.
	 */
	private View m_visibleView;
	/**
	 * Null until a collected status has loaded and again once the entry shows as not collected; it
	 * is passed along as the previous status in every update or removal.
	 */
	private Status m_prevStatus = null;
	/**
	 * The view clicked while the user check failed; replayed once in onActivityChanged on sign-in,
	 * then cleared.
	 */
	private View m_peddingClickView;
	
	// arrows for modify button
	public final static int[] INDICATORS = {
		R.drawable.arrow_down_pressed,
		R.drawable.arrow_down,
		R.drawable.arrow_up_pressed,
		R.drawable.arrow_up
	};
	/**
	 * Separator between the status text and the caption title in the CommentActivity title.
	 */
	public static final String COLON = ": ";
}
