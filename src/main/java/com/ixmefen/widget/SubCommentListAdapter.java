/*
 * Lists the replies to one parent comment page by page and keeps a footer in the ListView that
 * shows a spinner, a more button, a retry button or a no-more notice. load() resets state and
 * calls more(), which fetches the next page; its callbacks either install the first page or append
 * later ones, then refresh the list. m_fetchCommentsState tracks only the first page: until that
 * page arrives the list shows one placeholder row (spinner or retry), and results for later pages
 * appear in the footer instead. Avatars are fetched per row after a short delay and cached by
 * position in the activity's image array.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmefen.api.CommentsParam;
import com.ixmefen.api.FetchAvatar;
import com.ixmefen.api.FetchComments;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager.Activity;
import com.ixmefen.base.R;
import com.ixmefen.structure.CommentInfo;
import com.ixmefen.structure.CommentSetInfo;
import com.ixmefen.utility.DataArray;
import com.ixmefen.utility.Dimension;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class SubCommentListAdapter extends BaseAdapter {

	/**
	 * Page size used to derive the next page number from the count already loaded.
	 */
	public static final int DEFAULT_COUNT_PER_PAGE = 10;
	/**
	 * Delay in milliseconds before a row's avatar fetch starts, so rows that are scrolled past
	 * quickly fetch nothing.
	 */
	public static final int AVATAR_LOAD_DELAY = 500;
	/**
	 * Height of the footer and of the first-page placeholder row.
	 */
	public static final int RETRY_BUTTON_HEIGHT = com.ixmefen.utility.Dimension.dip2px(50.0f);
	/**
	 * Key of the activity's avatar cache, whose entries are indexed by row position.
	 */
	public static final String IMAGE_ARRAY_KEY = SubCommentListAdapter.class.getName();
	/**
	 * Extra left padding that indents each reply row.
	 */
	public static final int INDENT = Dimension.dip2px(10.0f);

	/**
	 * State of the first page only: LOADING while it is pending or being retried, FAILED after it
	 * failed, DONE once it arrived.
	 */
	public enum TaskState {
		LOADING, FAILED, DONE
	}
	
	/**
	 * Null until the first page arrives; later pages are appended to its element list.
	 */
	private CommentSetInfo m_comments;
	/** The last page request, cancelled by load() so that its result does not land in the new list. */
	private FetchComments m_fetchCommentsTask;
	private ListView m_listView;
	private int m_parentID;
	private int m_entryID;
	private TaskState m_fetchCommentsState = TaskState.LOADING;
	/**
	 * One flag per row position, true while that row's avatar fetch is scheduled or running, so a
	 * rebind does not start a second fetch. The list is grown on demand.
	 */
	private ArrayList<Boolean> m_avatarLoadStates;
	/**
	 * Footer container; it is null while the first page is pending, so only the placeholder row
	 * shows.
	 */
	private RelativeLayout m_footerViewLayout;
	
	public SubCommentListAdapter(ListView listView) {
		m_listView = listView;
	}

	public void load(final Activity activity, int parentID, int entryID) {
		m_parentID = parentID;
		m_entryID = entryID;
		m_fetchCommentsState = TaskState.LOADING;
		if (null != m_comments) {
			m_comments = null;
		}
		if (null != m_avatarLoadStates) {
			// not cleared: an avatar fetch still pending sets its row in this old list
			m_avatarLoadStates = null;
		}
		// Cached avatars are indexed by position, so they are released before the new list is
		// loaded.
		activity.getImageArray(IMAGE_ARRAY_KEY).freeAll(false);
		if (null != m_fetchCommentsTask) {
			m_fetchCommentsTask.cancel();
		}

		more(activity);
	}
	
	public void more(final Activity activity) {
		CommentsParam params = new CommentsParam();
		params.setParentCommentID(m_parentID);
		if (null != m_comments) {
			// Example: with 20 comments loaded this requests page 3. With no comments yet, the
			// page is left as CommentsParam sets it.
			params.m_page = m_comments.m_elements.size() / DEFAULT_COUNT_PER_PAGE + 1;
		}
		
		// Past the first page, the footer shows the spinner while the next page loads. A
		// first-page request instead removes the footer, so the placeholder row is the only
		// feedback.
		if (TaskState.LOADING != m_fetchCommentsState) {
			// The activity is cast to Context here and throughout, so whatever implements Activity
			// must also be a Context.
			LayoutInflater inflater = LayoutInflater.from((Context) activity);
			View view = inflater.inflate(R.layout.loading, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			if ( null == m_footerViewLayout ) {
				m_footerViewLayout = new RelativeLayout((Context) activity);
				m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
				m_footerViewLayout.addView(view, lp);
				
				ListView.LayoutParams listViewLayoutParams =
		    		new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
				m_footerViewLayout.setLayoutParams(listViewLayoutParams);
				m_listView.addFooterView(m_footerViewLayout);
			} else {
				m_footerViewLayout.removeAllViews();
				m_footerViewLayout.addView(view, lp);
			}
		} else {
			if ( null != m_footerViewLayout ) {
				m_listView.removeFooterView(m_footerViewLayout);
				m_footerViewLayout = null;
			}
		}
		
		m_fetchCommentsTask = new FetchComments();
		m_fetchCommentsTask.execute(
				new TaskReceiverEx<Void, CommentSetInfo>(){
						
			@Override
			public Activity getActivity() {
				return activity;
			}
			
			@Override
			protected void doOnSucceededNoThrow(CommentSetInfo result) {
				super.doOnSucceededNoThrow(result);
				
				// For the first page, the result becomes the list. The footer, removed while that
				// page loaded, is recreated empty and filled below.
				if (TaskState.LOADING == m_fetchCommentsState) {
					m_fetchCommentsState = TaskState.DONE;
					m_comments = result;
					
					if ( null == m_footerViewLayout) {
						m_footerViewLayout = new RelativeLayout((Context) activity);
						m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
						ListView.LayoutParams listViewLayoutParams =
				    		new ListView.LayoutParams(LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
						m_footerViewLayout.setLayoutParams(listViewLayoutParams);
						m_listView.addFooterView(m_footerViewLayout);
					}
				} else {
					// A later page is appended to the list the first page set.
					m_comments.m_elements.addAll(result.m_elements);	    									
				}
				
				// Example: with a total of 25 and 20 loaded, the more button is shown; with all 25
				// loaded, the no-more notice is shown.
				if ( m_comments.m_elements.size() < m_comments.m_total ) {
					Button moreButton = new Button((Context) activity);
    				moreButton.setText(R.string.more);
    				moreButton.setTextSize(com.ixmefen.utility.Dimension.px2sp((int)activity.getResources().getDimension(R.dimen.retry_button_text_size)));
    				moreButton.setGravity(Gravity.CENTER);
    				XmlResourceParser xrp = activity.getResources().getXml(R.drawable.button_text_color);
    				try {
    					moreButton.setTextColor(ColorStateList.createFromXml(activity.getResources(),xrp));
    				} catch (XmlPullParserException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				moreButton.setSingleLine();
    				moreButton.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(
    						(Context) activity, null));
    				moreButton.setOnClickListener(new OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {
    						// Clicking fetches the next page; getView also clicks this button
    						// automatically near the end of the list.
    						more(activity);
    					}
    				});
    				
    	    		moreButton.setLayoutParams(
    	    			new ListView.LayoutParams(
    	    					ListView.LayoutParams.FILL_PARENT, 
    	    					ListView.LayoutParams.FILL_PARENT));
    	    		m_footerViewLayout.removeAllViews();
    	    		m_footerViewLayout.addView(moreButton);
				} else {
					TextView text = new TextView((Context) activity);
					text.setTextSize(Dimension.px2sp((int) activity.getResources().getDimension(R.dimen.no_more_text_size)));
					text.setText(activity.getResources().getString(R.string.no_more)
			    			+ activity.getResources().getString(R.string.replie));
					text.setTextColor(activity.getResources().getColor(R.color.black));
					text.setSingleLine();
					RelativeLayout.LayoutParams lp =
						new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					if ( null == m_footerViewLayout ) {
						m_footerViewLayout = new RelativeLayout((Context) activity);
						m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
						m_footerViewLayout.addView(text, lp);
						
						ListView.LayoutParams listViewLayoutParams =
				    		new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
						m_footerViewLayout.setLayoutParams(listViewLayoutParams);
						m_listView.addFooterView(m_footerViewLayout);
					} else {
						m_footerViewLayout.removeAllViews();
						m_footerViewLayout.addView(text, lp);
					}
				}
    			
	    		SubCommentListAdapter.this.notifyDataSetChanged();
	    	}
	    	
			@Override
	    	protected void doOnFailed() {
	    		super.doOnFailed();
	    		
	    		// A failed first page switches row 0 to the retry button through getView. A failed
	    		// later page keeps the loaded rows and puts a retry button in the footer.
	    		if (TaskState.LOADING == m_fetchCommentsState) {
	    			m_fetchCommentsState = TaskState.FAILED;
				} else {

	    			Button retryButton = new Button((Context) activity);
    				retryButton.setText(R.string.load_failed_retry);
    				retryButton.setTextSize(com.ixmefen.utility.Dimension.px2sp((int)activity.getResources().getDimension(R.dimen.retry_button_text_size)));
    				retryButton.setGravity(Gravity.CENTER);
    				XmlResourceParser xrp = activity.getResources().getXml(R.drawable.button_text_color);
    				try {
    					retryButton.setTextColor(ColorStateList.createFromXml(activity.getResources(),xrp));
    				} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
    				retryButton.setSingleLine();
    				retryButton.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(
    						(Context) activity, null));
    				retryButton.setOnClickListener(new OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {
    						more(activity);
    					}
    				});
    				
    	    			retryButton.setLayoutParams(
    	    					new ListView.LayoutParams(
    	    							ListView.LayoutParams.FILL_PARENT, 
    	    							ListView.LayoutParams.FILL_PARENT));
    	    		m_footerViewLayout.removeAllViews();
    	    		m_footerViewLayout.addView(retryButton);
				}
	    		
	    		SubCommentListAdapter.this.notifyDataSetChanged();
	    	}
			
		}, params);
		
		// Refreshes at once so the placeholder row or footer spinner appears while the request
		// runs.
		SubCommentListAdapter.this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One placeholder row while the first page is loading or has failed. After that, one row
		// per comment, or zero when the first page was empty.
		int count = 0;

		switch (m_fetchCommentsState) {
		case LOADING:
			count += 1;
			break;
		case FAILED:
			count += 1;
			break;
		case DONE:
			if (null != m_comments && null != m_comments.m_elements && !m_comments.m_elements.isEmpty()) {
					count += (m_comments.m_elements.size());
			}
			break;
		default:
			break;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		
		// near the end of the list, trigger the footer's "more" button to load more (a retry
		// button after a failed page waits for a tap)
		if (getCount() - 2 <= position && null != m_footerViewLayout) {
			// Example: with 10 rows, binding position 8 or 9 qualifies. Only a Button labelled
			// with the more string is clicked. A first child that is not a Button throws
			// ClassCastException, which is ignored, and an empty footer yields null.
			Button button = null;
			
			try {
				button = (Button) m_footerViewLayout.getChildAt(0);
				if ( null != button && parent.getResources().getString(R.string.more).equals(button.getText().toString()) ) {
					button.performClick();
				}
			} catch ( ClassCastException e ) {}

		} 

		View view = null;
		
		// Both states have a count of one, so only position 0 should arrive; any other position
		// falls through to the comment rows.
		switch (m_fetchCommentsState) {
		case LOADING:
		case FAILED:
			if (0 == position) {
				view = dealPos1WithComments(convertView, parent);
				break;
			}
		case DONE:
				view = createCommentView(parent.getContext(), m_comments.m_elements,
						position, convertView);
			break;
		default:
			break;
		}
		
		return view;
	}
	
	/**
	 * Builds the row 0 placeholder. The retry listener moves FAILED back to LOADING before calling
	 * more(), so more() drops the footer and the callbacks treat the result as a first page again.
	 * The list's context is cast to Activity.
	 */
	private View dealPos1WithComments(View convertView, final ViewGroup parent) {
    	return dealPos1With(m_fetchCommentsState, null != m_comments ? m_comments.m_elements : null,
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (TaskState.FAILED == m_fetchCommentsState) {
							m_fetchCommentsState = TaskState.LOADING;
						}
						
						more((Activity)parent.getContext());
					}
				},  convertView, parent);
	}
	
	/**
	 * Binds one comment row, reusing convertView only when the cast to CommentItemButton succeeds
	 * and otherwise building a new indented row, then shows the row's cached avatar or schedules a
	 * fetch for it.
	 */
	private View createCommentView(Context context, ArrayList<CommentInfo> comments, final int pos, View convertView) {
		final CommentInfo info = comments.get(pos);
		CommentItemButton view = null;
		
		try {
			view = (CommentItemButton) convertView;
		} catch ( ClassCastException e ) {}
		
		if (null == view) {
			view = new CommentItemButton(context, m_entryID);
			view.setBackgroundColor(context.getResources().getColor(com.ixmefen.base.R.color.light));
			view.setPadding(view.getPaddingLeft() + INDENT,
					view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		}
		
		view.update(info);
		// The tag pairs the parent ID with the bound comment. The delayed avatar check below
		// compares that comment by identity to tell whether the row has been rebound.
		view.setTag(new Pair<Integer, CommentInfo>(
				Integer.valueOf(m_parentID), info));
		final Activity activity = (Activity) context;
		final DataArray images = activity.getImageArray(IMAGE_ARRAY_KEY);
		ImageView avatarView = (ImageView) view.findViewById(com.ixmefen.base.R.id.avatar);
		// A cached drawable for this position is shown directly. Otherwise the default head is
		// shown and at most one fetch is scheduled per position.
		final Drawable drawable = (Drawable) images.get(pos);
		if (null == drawable) {
			avatarView.setImageResource(com.ixmefen.base.R.drawable.default_head);
			if (null == m_avatarLoadStates) {
				m_avatarLoadStates = new ArrayList<Boolean>();
			}
			final ArrayList<Boolean> avatarLoadStates = m_avatarLoadStates;
			// Pads the flags with false up to pos. Example: 3 flags and pos 5 add 3 entries,
			// giving indexes 0 to 5.
			if (avatarLoadStates.size() <= pos) {
				int missing = pos - avatarLoadStates.size() + 1;
				for (int i = 0; i < missing; i++) {
					avatarLoadStates.add(Boolean.valueOf(false));
				}
			}
			if (!avatarLoadStates.get(pos).booleanValue()) {
				avatarLoadStates.set(pos, Boolean.valueOf(true));
				final View row = view;
				// Posted to the list's message queue, so the check and the fetch start on the UI
				// thread after the delay.
				m_listView.postDelayed(new Runnable() {

					@Override
					public void run() {
						
						// only fetch the avatar if the row is still visible
						if (row.getParent() == m_listView
								&& ((Pair) row.getTag()).second == info) {
							
							new FetchAvatar().execute(
									new TaskReceiverEx<Void, Drawable>() {
								
								@Override
								public Activity getActivity() {
									return activity;
								}
								
								@Override
								protected void doOnSucceededNoThrow(
										Drawable result) {
									avatarLoadStates.set(pos, Boolean.valueOf(false));
									// The rebind picks up the cached drawable for this position.
									// After a load() the flags are new and the cache holds other
									// rows, so the avatar is dropped.
									if (avatarLoadStates == m_avatarLoadStates) {
										images.set(pos, result);
										SubCommentListAdapter.this.notifyDataSetChanged();
									}
								}
								
								@Override
								protected void doOnFailed() {
									// Failure or cancellation only clears the flag, leaving the
									// default head so a later rebind tries again.
									avatarLoadStates.set(pos, Boolean.valueOf(false));
								}
								
								@Override
								protected void doOnCanceled() {
									avatarLoadStates.set(pos, Boolean.valueOf(false));
								}
								
							}, info.m_member.m_avatarURL);
						} else {
							// Rows that were scrolled away or rebound clear their flag without
							// fetching, so the avatar is fetched again when the row is next shown.
							avatarLoadStates.set(pos, Boolean.valueOf(false));
						}
					}
				}, AVATAR_LOAD_DELAY);
			}
		}
		else {
			avatarView.setImageDrawable(drawable);
		}
		
		return view;
	}
	
	/**
	 * Builds the row 0 view for the given state: a centered spinner or a retry button wired to
	 * listener, both RETRY_BUTTON_HEIGHT tall. For DONE it builds the first comment row, and the
	 * view stays null when the list is empty.
	 */
	private View dealPos1With(TaskState taskState, ArrayList<CommentInfo> comments, 
    		View.OnClickListener listener, View convertView, ViewGroup parent) {
    	View view = null;
    	
		switch (taskState) {
		case LOADING: {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.loading, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			RelativeLayout layout = new RelativeLayout(parent.getContext());
			layout.addView(v, lp);		
			
			layout.setLayoutParams(
	    			new ListView.LayoutParams(
	    					ListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT));
			
			view = layout;
		}
		break;
		case FAILED: {
			Button button = new Button(parent.getContext());
			button.setText(com.ixmefen.base.R.string.load_failed_retry);
			button.setTextSize(com.ixmefen.utility.Dimension.px2sp((int)parent.getContext().getResources().getDimension(R.dimen.retry_button_text_size)));
			button.setGravity(Gravity.CENTER);
			XmlResourceParser xrp = parent.getResources().getXml(R.drawable.button_text_color);
			try {
				button.setTextColor(ColorStateList.createFromXml(parent.getResources(),xrp));
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			button.setSingleLine();
			button.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(
					parent.getContext(), null));
			button.setOnClickListener(listener);
			
			button.setLayoutParams(
    					new ListView.LayoutParams(
    							ListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT));
			view = button;
		}
		break;
		case DONE: {
			if (null != comments && !comments.isEmpty()) {
				view = createCommentView(parent.getContext(), comments, 0, parent);
			}
		}
		break;
		default:
			break;
		}
		
		return view;
    }
}
