/*
 * A pressable list row that inflates the comment_item layout into itself and fills it from a
 * CommentInfo in update(). Name and relative creation time are always set, while review status,
 * star rating and content text are each hidden when absent: a null or empty string, or a score not
 * above zero.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixmefen.base.R;
import com.ixmefen.structure.CommentInfo;
import com.ixmefen.utility.StringHandle;

public class CommentItem extends ButtonLinearLayout {

	public CommentItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.comment_item, this, true);
	}

	public CommentItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.comment_item, this, true);
	}

	/**
	 * info and info.m_member must be non-null, since the member name is read without a check.
	 */
	public void update(CommentInfo info) {
		((TextView)findViewById(R.id.name_text)).setText(info.m_member.m_name);
		((TextView)findViewById(R.id.time_text)).setText(StringHandle.createRelativeTime(getResources(), info.m_createTime));

		TextView statusText = (TextView)findViewById(R.id.status_text);
		// A non-empty review status is converted to display text by StringHandle before it is
		// shown.
		if (info.m_reviewStatus != null && info.m_reviewStatus.length() > 0) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(StringHandle.convertStatusString(getResources(), info.m_reviewStatus));
		}
		else {
			statusText.setVisibility(View.GONE);
		}

		StarRatingView starRating = (StarRatingView)findViewById(R.id.star_rating);
		// A score of zero or below hides the rating instead of showing empty stars.
		if (Float.compare(info.m_score, 0.0f) > 0) {
			starRating.setVisibility(View.VISIBLE);
			starRating.setRating(info.m_score);
		}
		else {
			starRating.setVisibility(View.GONE);
		}

		TextView content = (TextView)findViewById(R.id.text);
		if (info.m_content != null && info.m_content.length() > 0) {
			content.setVisibility(View.VISIBLE);
			content.setText(info.m_content);
		}
		else {
			content.setVisibility(View.GONE);
		}
	}
}
