/*
 * Shows the comments of one image in a ListView, one page at a time, through FetchComments.
 * m_fetchCommentsState decides what the list holds: a single placeholder row at position 0 while
 * the first page loads or after it fails, then one row per loaded comment. A single reused footer
 * view shows one of these: a loading view, a "more" button, a retry button, a "no more" line or a
 * prompt to write a comment. load() resets everything and starts page 1, and more() fetches the
 * next page. Avatars are fetched after a delay into the activity's DataArray, and onCommentCreated
 * keeps reply counts current.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ixmefen.api.CommentsParam;
import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.api.FetchAvatar;
import com.ixmefen.api.FetchComments;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.app.ActivityManager.Activity;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.R;
import com.ixmefen.base.SubCommentListActivity;
import com.ixmefen.structure.CommentInfo;
import com.ixmefen.structure.CommentSetInfo;
import com.ixmefen.user.User;
import com.ixmefen.utility.DataArray;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ImageCommentListAdapter extends BaseAdapter implements User.OnCreateCommentListener {
	/**
	 * Page size used to work out the next page number from how many comments are already loaded.
	 */
	public static final int DEFAULT_COUNT_PER_PAGE = 10;
	/**
	 * Height in pixels, from 50 dip, of the footer and of the loading and retry placeholder rows.
	 */
	public static final int RETRY_BUTTON_HEIGHT = Dimension.dip2px(50.0F);
	/**
	 * Delay in milliseconds between binding a row with no cached avatar and checking whether it is
	 * still shown before fetching.
	 */
	public final static int AVATAR_LOAD_DELAY = 500;
	/**
	 * Key of the activity's image cache, which holds one avatar drawable per comment position.
	 */
	public static final String IMAGE_ARRAY_KEY = ImageCommentListAdapter.class.getName();// 图片索引key
	public static final int INDENT = Dimension.dip2px(10.0F);
	private int m_imageID;
	private int m_entryID;
	private CommentSetInfo m_comments;
	/** The last page request, cancelled by load() so that its result does not land in the new list. */
	private FetchComments m_fetchCommentsTask;
	/**
	 * One flag per comment position, true while an avatar fetch for that row is scheduled or
	 * running, so that rebinding the row does not schedule a second fetch.
	 */
	private ArrayList<Boolean> m_avatarLoadStates;
	/**
	 * Created lazily and then reused, so each state change swaps its children instead of adding
	 * another footer.
	 */
	private RelativeLayout m_footerViewLayout;

	public enum TaskState { LOADING, FAILED, DONE }
	/**
	 * LOADING and FAILED only describe the first page, which is shown as the position-0
	 * placeholder; the outcome of a later page is shown only in the footer while the state stays
	 * DONE.
	 */
	private TaskState m_fetchCommentsState = TaskState.LOADING;

	private ListView m_listView;

	/**
	 * The list's context must be an ActivityManager.Activity, or the cast throws. The adapter
	 * registers with both the User singleton and that activity, so replies created elsewhere reach
	 * onCommentCreated.
	 */
	public ImageCommentListAdapter(ListView listView) {
		m_listView = listView;
		User.getInstance().addCreateCommentListener(this);
		((Activity) listView.getContext()).attachUserCreateCommentListener(this);
	}

	/**
	 * Resets everything tied to the previous image before fetching page 1: comments, avatar flags,
	 * cached avatars, a pending page request and the footer.
	 */
	public void load(final Activity activity, int imageID, int entryID) {
		m_imageID = imageID;
		m_entryID = entryID;
		// Going back to LOADING makes getCount report the single placeholder row. It also makes
		// more() remove the footer rather than show a loading footer.
		m_fetchCommentsState = TaskState.LOADING;

		if(null != m_comments) {
			m_comments = null;
		}

		if(null != m_avatarLoadStates) {
			// not cleared: an avatar fetch still pending sets its row in this old list
			m_avatarLoadStates = null;
		}

		DataArray images = activity.getImageArray(IMAGE_ARRAY_KEY);
		// Clears the avatars cached by position, so rows of the new image do not show the avatars
		// of the old rows at the same positions.
		images.freeAll(false);

		if(null != m_fetchCommentsTask) {
			// Cancels the request still pending from the previous image.
			m_fetchCommentsTask.cancel();
		}

		if(null != m_footerViewLayout) {
			m_listView.removeFooterView(m_footerViewLayout);
			m_footerViewLayout = null;
		}

		more(activity);
	}

	public void more(final Activity activity) {
		CommentsParam param = new CommentsParam();
		param.setImageID(m_imageID);
		if(null != m_comments) {
			// The next page follows from the number of loaded comments: with 20 loaded, 20 / 10 +
			// 1 = 3. When m_comments is null (the first page), the param's own page value is sent.
			param.m_page = m_comments.m_elements.size() / DEFAULT_COUNT_PER_PAGE + 1;
		}

		// 非首次加载时在footer中显示加载中, 否则清除footer
		if(TaskState.LOADING != m_fetchCommentsState) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			View loading = inflater.inflate(R.layout.loading, null);
			LayoutParams loadingParam = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			loadingParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			// A footer that already exists is reused and keeps its fixed height; only its content
			// is replaced by the loading view.
			if(null == m_footerViewLayout) {
				m_footerViewLayout = new RelativeLayout(activity);
				m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
				m_footerViewLayout.addView(loading, loadingParam);
				AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
				m_footerViewLayout.setLayoutParams(layoutParam);
				m_listView.addFooterView(m_footerViewLayout);
			} else {
				m_footerViewLayout.removeAllViews();
				m_footerViewLayout.addView(loading, loadingParam);
			}
		} else if(null != m_footerViewLayout) {
			m_listView.removeFooterView(m_footerViewLayout);
			m_footerViewLayout = null;
		}

		// Each call replaces the stored task. Only load() cancels the one it held.
		m_fetchCommentsTask = new FetchComments();
		m_fetchCommentsTask.execute(new TaskReceiverEx<Void, CommentSetInfo>() {
			@Override
			public Activity getActivity() {
				return activity;
			}

			@Override protected void doOnSucceededNoThrow(final CommentSetInfo result) {
				super.doOnSucceededNoThrow(result);
				// The first page replaces the list and moves the state to DONE; any later page is
				// appended to the loaded elements.
				if(TaskState.LOADING == m_fetchCommentsState) {
					m_fetchCommentsState = TaskState.DONE;
					m_comments = result;
					// An empty footer is created here so that the branches below can rely on
					// m_footerViewLayout being non-null. On later pages, the loading footer built
					// by more() already exists.
					if(null == m_footerViewLayout) {
						m_footerViewLayout = new RelativeLayout(activity);
						m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
						AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,RETRY_BUTTON_HEIGHT);
						m_footerViewLayout.setLayoutParams(layoutParam);
						m_listView.addFooterView(m_footerViewLayout);
					}
				} else {
					m_comments.m_elements.addAll(result.m_elements);
				}

				// When there are no comments, the footer becomes a prompt. Its button clicks the
				// caption's right-hand view, so the activity must be a CaptionActivity.
				if(0 == m_comments.m_total || null == m_comments.m_elements || m_comments.m_elements.isEmpty()) {
					LayoutInflater inflater = LayoutInflater.from(activity);
					View goToCommentView = inflater.inflate(R.layout.go_to_comment, null);
					// 标记没有评论, 引导用户发表评论
					if(null == m_footerViewLayout) {
						m_footerViewLayout = new RelativeLayout(activity);
						m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
						m_footerViewLayout.addView(goToCommentView);
						AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
						m_footerViewLayout.setLayoutParams(layoutParam);
						m_listView.addFooterView(m_footerViewLayout);
					} else {
						m_footerViewLayout.removeAllViews();
						m_footerViewLayout.addView(goToCommentView);
						ViewGroup.LayoutParams layoutParam = m_footerViewLayout.getLayoutParams();
						if(null != layoutParam) {
							layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
						}
						layoutParam.height = AbsListView.LayoutParams.WRAP_CONTENT;
						m_footerViewLayout.setLayoutParams(layoutParam);
					}
					Button goToCommentButton = (Button) goToCommentView.findViewById(R.id.button);
					goToCommentButton.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							((CaptionActivity) activity).getCaptionRightView(((CaptionActivity) activity).getCaptionView()).performClick();
						}
					});
				} else {
					// A "more" button stays while fewer comments are loaded than the total: 20 of
					// 25 gives a button, and 25 of 25 gives the "no more" text.
					if(m_comments.m_elements.size() < m_comments.m_total) {
						// 需要增加更多按钮
						Button moreButton = new Button(activity);
						moreButton.setText(R.string.more);
						moreButton.setTextSize(Dimension.px2sp((int) activity.getResources().getDimension(R.dimen.retry_button_text_size)));
						moreButton.setGravity(Gravity.CENTER);

						try {
							XmlResourceParser parser = activity.getResources().getXml(R.drawable.button_text_color);
							moreButton.setTextColor(ColorStateList.createFromXml(activity.getResources(), parser));
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						moreButton.setSingleLine();
						moreButton.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(activity, null));
						// This button is also clicked without a tap by getView, which finds it by
						// its R.string.more text.
						moreButton.setOnClickListener(new OnClickListener() {
							@Override public void onClick(View v) {
								// 执行更多获取
								more(activity);
							}
						});

						moreButton.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.FILL_PARENT));
						// Replaces the loading view in the reused footer with the button.
						m_footerViewLayout.removeAllViews();
						m_footerViewLayout.addView(moreButton);
					} else {
						// 标记没有更多
						TextView noMoreTextView = new TextView(activity);

						noMoreTextView.setTextSize(Dimension.px2sp((int) activity.getResources().getDimension(R.dimen.no_more_text_size)));
						noMoreTextView.setText(activity.getResources().getString(R.string.no_more)+activity.getResources().getString(R.string.comment));
						noMoreTextView.setTextColor(activity.getResources().getColor(R.color.black));
						noMoreTextView.setSingleLine();

						LayoutParams layoutParam = new LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT);
						layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

						// Reached when a first page fills the whole total. The footer was created
						// empty just above, so only the else branch normally runs here.
						if(null == m_footerViewLayout) {
							m_footerViewLayout = new RelativeLayout(activity);
							m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));

							m_footerViewLayout.addView(noMoreTextView, layoutParam);
							AbsListView.LayoutParams footerLayoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,RETRY_BUTTON_HEIGHT);
							m_footerViewLayout.setLayoutParams(footerLayoutParam);
							m_listView.addFooterView(m_footerViewLayout);
						} else {
							// 重新设定layout把之前的View清除
							m_footerViewLayout.removeAllViews();
							m_footerViewLayout.addView(noMoreTextView, layoutParam);
						}
					}
				}
				notifyDataSetChanged();
			}

			// A first-page failure only changes the state, and the position-0 row then becomes a
			// retry button through dealPos1With. A later page's failure instead puts a retry
			// button in the footer, and the state stays DONE.
			@Override protected void doOnFailed() {
				super.doOnFailed();
				if(TaskState.LOADING == m_fetchCommentsState) {
					m_fetchCommentsState = TaskState.FAILED;
				} else {
					// 设置footer中的按钮
					Button retryButton = new Button(activity);
					retryButton.setText(R.string.load_failed_retry);
					retryButton.setTextSize(Dimension.px2sp((int) activity.getResources().getDimension(R.dimen.retry_button_text_size)));
					retryButton.setGravity(Gravity.CENTER);

					try {
						XmlResourceParser parser = activity.getResources().getXml(R.drawable.button_text_color);
						retryButton.setTextColor(ColorStateList.createFromXml(activity.getResources(), parser));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					retryButton.setSingleLine();
					retryButton.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(activity, null));
					// Retry calls more() directly. The state is DONE here, so more() shows the
					// loading footer and the result is appended.
					retryButton.setOnClickListener(new OnClickListener() {
						@Override public void onClick(View v) {
							// 执行更多获取
							more(activity);
						}
					});

					retryButton.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
					// 重新设定layout把之前的View清除
					m_footerViewLayout.removeAllViews();
					m_footerViewLayout.addView(retryButton);
				}
				notifyDataSetChanged();
			}
		}, param);
		// Refreshes at once so the placeholder row or the loading footer appears while the request
		// runs.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// LOADING and FAILED give one placeholder row. DONE gives one row per comment, or zero, in
		// which case only the footer prompt shows.
		int count = 0;
		switch(m_fetchCommentsState) {
		case LOADING:
		case FAILED:
			count = 1;
			break;
		case DONE:
			if(m_comments != null && null != m_comments.m_elements && !m_comments.m_elements.isEmpty()) {
				count = count + m_comments.m_elements.size();
			}
			break;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The item is the boxed position, not the comment; rows take their comment from m_comments
		// by position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// When one of the last two rows is bound, the footer's first child is clicked if it is the
		// "more" Button. This loads the next page without a tap; the retry button of a failed page
		// waits for one. For example, with 10 rows, binding row 8 or 9 triggers it. A TextView
		// child causes a ClassCastException that is ignored, and an empty footer yields null.
		if(getCount() - 2 <= position && null != m_footerViewLayout) {
			try {
				Button moreButton = (Button)m_footerViewLayout.getChildAt(0);
				if(null != moreButton && parent.getResources().getString(R.string.more).equals(moreButton.getText().toString())) {
					moreButton.performClick();
				}
			} catch(ClassCastException e) {
				// footer中的子View不是按钮时忽略
				;
			}
		}

		// In LOADING and FAILED, getCount is 1, so position 0 is the row normally bound here.
		if(TaskState.LOADING == m_fetchCommentsState) {
			// 加载页
			if(0 == position) {
				return dealPos1WithComments(convertView, parent);
			} else {
				return createCommentView(parent.getContext(), m_comments.m_elements, position, convertView);
			}
		} else if(TaskState.FAILED == m_fetchCommentsState) {
			// 加载失败页
			if(0 == position) {
				return dealPos1WithComments(convertView, parent);
			} else {
				return createCommentView(parent.getContext(), m_comments.m_elements, position, convertView);
			}
		} else if(TaskState.DONE == m_fetchCommentsState) {
			// In DONE the positions map one to one onto the loaded comments.
			return createCommentView(parent.getContext(), m_comments.m_elements, position, convertView);
		}
		return null;
	}

	private View dealPos1WithComments(View convertView, final ViewGroup parent) {
		return dealPos1With(m_fetchCommentsState, null == m_comments ? null : m_comments.m_elements, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moving from FAILED to LOADING before more() makes more() remove the footer, and
				// makes the success callback treat the result as the first page.
				if(TaskState.FAILED == m_fetchCommentsState) {
					m_fetchCommentsState = TaskState.LOADING;
				}
				more((Activity) parent.getContext());
			}
		}, convertView, parent);
	}

	/**
	 * Builds a new view on each call; convertView is not reused for the loading or retry rows. In
	 * DONE it returns the first comment's row, or null when there are none.
	 */
	private View dealPos1With(TaskState taskState, ArrayList<CommentInfo>elements, OnClickListener onClickListener, View convertView, ViewGroup parent) {
		View view = null;
		switch(taskState) {
		case LOADING:
		{
			// 加载页
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View loading = inflater.inflate(R.layout.loading, null);
			LayoutParams loadingParam = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			loadingParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			RelativeLayout loadingLayout = new RelativeLayout(parent.getContext());
			loadingLayout.addView(loading, loadingParam);
			// Same fixed height as the footer, so the placeholder matches it.
			AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
			loadingLayout.setLayoutParams(layoutParam);
			view = loadingLayout;
		}
		break;
		case FAILED:
			Button retryButton = new Button(parent.getContext());
			retryButton.setText(R.string.load_failed_retry);
			retryButton.setTextSize(Dimension.px2sp((int) parent.getContext().getResources().getDimension(R.dimen.retry_button_text_size)));

			retryButton.setGravity(Gravity.CENTER);
			try {
				XmlResourceParser parser = parent.getResources().getXml(R.drawable.button_text_color);
				retryButton.setTextColor(ColorStateList.createFromXml(parent.getResources(), parser));
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			retryButton.setSingleLine();
			retryButton.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(parent.getContext(), null));
			// The listener from dealPos1WithComments resets the state and calls more().
			retryButton.setOnClickListener(onClickListener);
			AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
			retryButton.setLayoutParams(layoutParam);
			view = retryButton;
			break;
		case DONE:
			// 评论页
			if(null != elements && !elements.isEmpty()) {
				view = createCommentView(parent.getContext(), elements, 0, parent);
			} else {
				view = null;
			}
			break;
		}
		return view;
	}

	private View createCommentView(Context context, ArrayList<CommentInfo>elements, final int position, View convertView) {
		final CommentInfo comment = elements.get(position);
		CommentItemButton commentItemButton = null;
		try {
			commentItemButton = (CommentItemButton) convertView;
		} catch(ClassCastException e) {
			// 这里判断view的class是否为commentItemButton, 因为android是复用convertView的
			;
		}

		if(null == commentItemButton) {
			commentItemButton = new CommentItemButton(context, m_entryID);
			// The listener is attached only when the button is created. It reads the comment from
			// the view's tag, which is reset on each bind, so a recycled row opens the comment it
			// currently shows.
			commentItemButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					CommentInfo commentInfo = (CommentInfo) v.getTag();
					// The sub-comment screen opens only for comments with replies. The comment is
					// handed over through a static field on Global, with request code 1.
					if(0 < commentInfo.m_replieCount) {
						// 进入子评论页
						CaptionActivity activity = (CaptionActivity) v.getContext();
						Intent intent = new Intent(activity, SubCommentListActivity.class);
						// 定制返回按钮
						intent.putExtra("backText", v.getResources().getString(R.string.back));
						// 标题为空
						intent.putExtra("titleText", "");
						Global.s_transferCommentInfo = commentInfo;
						intent.putExtra("entryID", m_entryID);
						ActivityManager.getInstance().toNextActivityForResult(activity, intent, 1);
					}
				}
			});
		}

		// Rows with replies get a button background and take clicks; rows without replies get a
		// plain background and ignore clicks.
		if(0 < comment.m_replieCount) {
			commentItemButton.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(context, null));
			commentItemButton.setClickable(true);
		} else {
			commentItemButton.setBackgroundColor(context.getResources().getColor(R.color.light));
			commentItemButton.setClickable(false);
		}
		commentItemButton.update(comment);
		commentItemButton.setTag(comment);
		Activity activity = (Activity) context;
		DataArray images = activity.getImageArray(IMAGE_ARRAY_KEY);
		ImageView avatarImageView = (ImageView) commentItemButton.findViewById(R.id.avatar);
		// The avatar cache is indexed by list position. On a miss, the row shows the default head
		// and may schedule a fetch.
		Drawable avatar = (Drawable) images.get(position);
		if(null != avatar) {
			avatarImageView.setImageDrawable(avatar);
		} else {
			avatarImageView.setImageResource(R.drawable.default_head);
			if(null == m_avatarLoadStates) m_avatarLoadStates = new ArrayList<Boolean>();
			ArrayList<Boolean> loadStates = m_avatarLoadStates;
			// Grows the flag list up to this position: with 3 flags and position 5, need = 3 adds
			// indices 3, 4 and 5, all false.
			if(loadStates.size() <= position) {
				int need = position - loadStates.size() + 1;
				for(int i = 0; i < need; i++) {
					loadStates.add(false);
				}
			}

			if(!loadStates.get(position)) {
				// The flag stays true until the fetch succeeds, fails or is cancelled, or the
				// delayed check skips it.
				loadStates.set(position, true);
				// 延迟加载头像, 仅在该项仍可见时拉取
				final View itemView = commentItemButton;
				m_listView.postDelayed(new Runnable() {
					@Override public void run() {
						// After the delay, the fetch runs only if this view is still attached to
						// the list and still shows this comment. Otherwise the flag is cleared so
						// that a later bind can schedule it again.
						if(itemView.getParent() == m_listView && itemView.getTag() == comment) {
							new FetchAvatar().execute(new TaskReceiverEx<Void, Drawable>() {
								@Override public Activity getActivity() { return activity; }

								@Override protected void doOnSucceededNoThrow(Drawable result) {
									// loadStates is the flag list captured when the fetch was
									// scheduled, so a load() in the meantime does not affect the
									// new flags.
									loadStates.set(position, false);
									// Stores the avatar before refreshing, so the rebind finds it
									// in the cache and does not schedule another fetch. After a
									// load() the flags are new and the cache holds other rows, so
									// the avatar is dropped.
									if(loadStates == m_avatarLoadStates) {
										images.set(position, result);
										notifyDataSetChanged();
									}
								}

								@Override protected void doOnFailed() {
									// Clearing the flag lets the next bind of this row try again.
									loadStates.set(position, false);
								}

								@Override protected void doOnCanceled() {
									loadStates.set(position, false);
								}
							}, comment.m_member.m_avatarURL);
						} else {
							loadStates.set(position, false);
						}
					}
				}, AVATAR_LOAD_DELAY);
			}
		}
		return commentItemButton;
	}

	@Override
	public void onCommentCreated(CreateCommentParam param) {
		if(m_entryID == param.m_entryID && -1 != param.m_parentCommentID && m_comments != null && m_comments.m_elements != null) {
			for(CommentInfo commentInfo:m_comments.m_elements) {
				if(commentInfo.m_id == param.m_parentCommentID) {
					commentInfo.m_replieCount = commentInfo.m_replieCount + 1;
					break;
				}
			}
			notifyDataSetChanged();
		}
	}
}
