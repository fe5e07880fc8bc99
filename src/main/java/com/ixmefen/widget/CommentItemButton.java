/*
 * Renders one comment row with dig-up, dig-down and reply buttons under a CommentItem, reading the
 * comment from the view tag, which holds either a CommentInfo or a Pair of parent comment ID and
 * CommentInfo. A dig updates the shared Global.s_digedCommentIDs list and the counts at once, then
 * sends a DigComment request whose callbacks undo both on a non-empty result, failure or cancel. A
 * reply opens CommentActivity through the hosting CaptionActivity. When the user check fails, the
 * clicked view is stored and onActivityChanged replays the click once the user becomes active.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.api.DigComment;
import com.ixmefen.api.DigCommentParam;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.CommentActivity;
import com.ixmefen.base.R;
import com.ixmefen.structure.CommentInfo;
import com.ixmefen.user.User;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;

import java.util.LinkedList;

public class CommentItemButton extends ButtonLinearLayout implements
		User.OnActivityListener {
	public static final String COLON = ": ";
	/**
	 * Each icon array lists the pressed, normal and disabled drawables in that order for
	 * BackgroundFactory.CreateIconBtnBkg.
	 */
	public static final int[] DIG_UP_ICON = { R.drawable.icon_dig_up_pressed,
			R.drawable.icon_dig_up, R.drawable.icon_dig_up_disable };
	public static final int[] DIG_DOWN_ICON = { R.drawable.icon_dig_down_pressed,
			R.drawable.icon_dig_down, R.drawable.icon_dig_down_disable };
	public static final int[] REPLIE_ICON = { R.drawable.icon_replie_pressed,
			R.drawable.icon_replie, R.drawable.icon_replie_disable };
	public static final int PADDING = Dimension.dip2px(10.0F);
	/**
	 * Holds the button whose click was blocked by checkUserActivity so onActivityChanged can
	 * replay it; it is cleared by the dialog's button or by any activity change.
	 */
	private View m_peddingClickView = null;
	/**
	 * Entry the comments belong to; copied into every CreateCommentParam the reply button builds.
	 */
	private int m_entryID;

	public CommentItemButton(Context context, int entryID) {
		super(context);
		m_entryID = entryID;
		LayoutInflater.from(context).inflate(R.layout.comment_item_button,
				this, true);
		// Registers for user activity changes both with User and with the hosting activity; the
		// cast requires the context to be an ActivityManager.Activity.
		User.getInstance().addActivityListener(this);
		((ActivityManager.Activity) context).attachUserActivityListener(this);
		init();
	}

	public CommentItemButton(Context context, AttributeSet attrs, int entryID) {
		super(context, attrs);
		m_entryID = entryID;
		LayoutInflater.from(context).inflate(R.layout.comment_item_button,
				this, true);
		User.getInstance().addActivityListener(this);
		((ActivityManager.Activity) context).attachUserActivityListener(this);
		init();
	}

	/**
	 * Gives the three buttons icon backgrounds and a vertical padding of PADDING, keeping their
	 * horizontal padding, and wires their clicks; it must run after inflation, because
	 * findViewById needs the inflated children.
	 */
	private void init() {
		Button digupBtn = (Button) findViewById(R.id.dig_up);
		digupBtn.setBackgroundDrawable(BackgroundFactory.CreateIconBtnBkg(
				getContext(), DIG_UP_ICON));
		digupBtn.setPadding(digupBtn.getPaddingLeft(), PADDING,
				digupBtn.getPaddingRight(), PADDING);
		digupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is either a CommentInfo or a Pair whose second element is one
				CommentInfo commentInfo = null;
				try {
					commentInfo = (CommentInfo) getTag();
				} catch (ClassCastException e) {
					commentInfo = (CommentInfo) ((Pair) getTag()).second;
				}
				dig(true, v, commentInfo, Global.s_digedCommentIDs);
			}
		});

		Button digdownBtn = (Button) findViewById(R.id.dig_down);
		digdownBtn.setBackgroundDrawable(BackgroundFactory.CreateIconBtnBkg(
				getContext(), DIG_DOWN_ICON));
		digdownBtn.setPadding(digdownBtn.getPaddingLeft(), PADDING,
				digdownBtn.getPaddingRight(), PADDING);
		digdownBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentInfo commentInfo = null;
				try {
					commentInfo = (CommentInfo) getTag();
				} catch (ClassCastException e) {
					commentInfo = (CommentInfo) ((Pair) getTag()).second;
				}
				dig(false, v, commentInfo, Global.s_digedCommentIDs);
			}
		});

		Button replieBtn = (Button) findViewById(R.id.replie);
		replieBtn.setBackgroundDrawable(BackgroundFactory.CreateIconBtnBkg(
				getContext(), REPLIE_ICON));
		replieBtn.setPadding(replieBtn.getPaddingLeft(), PADDING,
				replieBtn.getPaddingRight(), PADDING);
		// A plain CommentInfo tag makes that comment the parent and leaves the content empty. A
		// Pair tag takes the parent ID from first and prefills the content as "<reply label>
		// <author name>: ".
		replieBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateCommentParam p = null;
				try {
					CommentInfo commentInfo = (CommentInfo) getTag();
					p = new CreateCommentParam();
					p.m_entryID = m_entryID;
					p.m_parentCommentID = commentInfo.m_id;
					replie(v, p);
				} catch (ClassCastException e) {
					Pair pair = (Pair) getTag();
					p = new CreateCommentParam();
					p.m_entryID = m_entryID;
					// The parent ID comes from the Pair, not from the displayed comment's m_id, so
					// the two can differ.
					p.m_parentCommentID = (Integer) pair.first;
					CommentInfo commentInfo = (CommentInfo) pair.second;
					p.m_content = v.getResources().getString(R.string.replie)
							+ " " + commentInfo.m_member.m_name + COLON;
					replie(v, p);
				}
			}
		});
	}

	/**
	 * A comment already in s_digedCommentIDs gets both dig buttons disabled, so it can't be dug
	 * again while it is listed.
	 */
	public void update(CommentInfo commentInfo) {
		boolean diged = -1 != Global.s_digedCommentIDs.indexOf(Integer
				.valueOf(commentInfo.m_id));
		CommentItem commentItem = (CommentItem) findViewById(R.id.item);
		commentItem.update(commentInfo);

		Button digupBtn = (Button) findViewById(R.id.dig_up);
		String digUp = getResources().getString(R.string.dig_up);
		// A count is shown in brackets only when it is nonzero. Up and reply counts are positive,
		// e.g. 3 gives "<label>[3]". Down counts are kept as negatives, so -2 gives "<label>[-2]"
		// and 0 shows the bare label.
		digupBtn.setText(commentInfo.m_digUpCount > 0 ? digUp
				+ String.format("[%d]", commentInfo.m_digUpCount) : digUp);
		digupBtn.setEnabled(false == diged);

		Button digdownBtn = (Button) findViewById(R.id.dig_down);
		String digDown = getResources().getString(R.string.dig_down);
		digdownBtn.setText(commentInfo.m_digDownCount < 0 ? digDown
				+ String.format("[%d]", commentInfo.m_digDownCount) : digDown);
		digdownBtn.setEnabled(false == diged);

		Button replieBtn = (Button) findViewById(R.id.replie);
		String replie = getResources().getString(R.string.replie);
		replieBtn.setText(commentInfo.m_replieCount > 0 ? replie
				+ String.format("[%d]", commentInfo.m_replieCount) : replie);
	}

	/**
	 * Returns User.checkUserActivity's answer; if its dialog button is pressed, the pending click
	 * is dropped and won't be replayed.
	 */
	private boolean checkUserActivity() {
		return User.getInstance().checkUserActivity(getContext(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_peddingClickView = null;
					}
				});
	}

	/**
	 * Applies the dig before the request: both dig buttons are disabled, the ID is recorded and
	 * the count moves one step (up +1, down -1). Every callback that undoes it removes the ID if
	 * present, reverses that step and redraws only when the tag still refers to the same
	 * CommentInfo object, because the tag may point at another comment by the time the request
	 * returns.
	 */
	private void dig(final boolean digUp, View v, final CommentInfo commentInfo,
			final LinkedList<Integer> digedCommentIDs) {
		if (checkUserActivity()) {
			v.setEnabled(false);
			findViewById(digUp ? R.id.dig_down : R.id.dig_up).setEnabled(false);
			digedCommentIDs.add(new Integer(commentInfo.m_id));
			if (digUp) {
				++commentInfo.m_digUpCount;
				((Button) v).setText(String.format("%s[%d]", getResources()
						.getString(R.string.dig_up), commentInfo.m_digUpCount));
			} else {
				--commentInfo.m_digDownCount;
				((Button) v).setText(String.format("%s[%d]", getResources()
						.getString(R.string.dig_down),
						commentInfo.m_digDownCount));
			}

			// Taken from the clicked view so the task receiver can return it from getActivity.
			final ActivityManager.Activity activity = (ActivityManager.Activity) v
					.getContext();
			DigCommentParam p = new DigCommentParam();
			p.m_commentID = commentInfo.m_id;
			p.m_up = digUp;
			DigComment digComment = new DigComment();
			digComment.execute(new TaskReceiverEx<Void, String>() {
				@Override
				public ActivityManager.Activity getActivity() {
					return activity;
				}

				@Override
				protected void doOnSucceededNoThrow(String result) {
					super.doOnSucceededNoThrow(result);
					// A non-empty result rolls the local dig back
					if (result.length() > 0) {
						// indexOf(commentInfo.m_id) autoboxes and searches by value, while
						// remove(int) removes by position; calling remove(commentInfo.m_id)
						// directly would pick the index overload.
						int index = digedCommentIDs.indexOf(commentInfo.m_id);
						if (-1 != index) {
							digedCommentIDs.remove(index);
						}
						if (digUp) {
							--commentInfo.m_digUpCount;
						} else {
							++commentInfo.m_digDownCount;
						}
						// The row, if it still shows this comment, shows the rolled-back state
						Object tag = getTag();
						if (commentInfo == (tag instanceof Pair ? ((Pair) tag).second : tag)) update(commentInfo);
					}
				}

				@Override
				protected void doOnFailed() {
					super.doOnFailed();
					int index = digedCommentIDs.indexOf(commentInfo.m_id);
					if (-1 != index) {
						digedCommentIDs.remove(index);
					}
					if (digUp) {
						--commentInfo.m_digUpCount;
					} else {
						++commentInfo.m_digDownCount;
					}
					Object tag = getTag();
					if (commentInfo == (tag instanceof Pair ? ((Pair) tag).second : tag)) update(commentInfo);
				}

				@Override
				protected void doOnCanceled() {
					super.doOnCanceled();
					int index = digedCommentIDs.indexOf(commentInfo.m_id);
					if (-1 != index) {
						digedCommentIDs.remove(index);
					}
					if (digUp) {
						--commentInfo.m_digUpCount;
					} else {
						++commentInfo.m_digDownCount;
					}
					Object tag = getTag();
					if (commentInfo == (tag instanceof Pair ? ((Pair) tag).second : tag)) update(commentInfo);
				}

			}, p);
		} else {
			// Nothing is changed locally; the view is kept so the click repeats once the user
			// becomes active.
			m_peddingClickView = v;
		}
	}

	/**
	 * Sends param as the "createComment" extra along with the back and title texts; the context
	 * must be a CaptionActivity, whose postIntent receives the intent.
	 */
	private void replie(View v, CreateCommentParam param) {
		if (checkUserActivity()) {
			CaptionActivity activity = (CaptionActivity) getContext();
			Intent i = new Intent(activity, CommentActivity.class);
			i.putExtra("backText", getResources().getString(R.string.back));
			i.putExtra("titleText", getResources().getString(R.string.replie));
			i.putExtra("createComment", param);
			activity.postIntent(i);
		} else {
			m_peddingClickView = v;
		}
	}

	@Override
	public void onActivityChanged(boolean isActive) {
		// Only an activation replays the stored click, and performClick reruns the same listener,
		// which checks the user again. The pending view is cleared either way, so a click is
		// replayed at most once.
		if (isActive && null != m_peddingClickView) {
			m_peddingClickView.performClick();
		}
		m_peddingClickView = null;
	}
}
