package com.ixmefen.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.api.FetchAvatar;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.structure.CommentInfo;
import com.ixmefen.user.User;
import com.ixmefen.utility.Global;
import com.ixmefen.widget.CommentItemButton;
import com.ixmefen.widget.StaticCommentItemButton;
import com.ixmefen.widget.SubCommentListAdapter;

/**
 * Shows one parent comment as the list header with its replies listed below.
 */
public class SubCommentListActivity extends CaptionActivity implements User.OnCreateCommentListener {
	@Override
	public int getLayoutResourceID() {
		return R.layout.comment_list_page;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		User.getInstance().addCreateCommentListener(this);
		this.attachUserCreateCommentListener(this);

		// restore data
		Bundle extras = null;
		if (savedInstanceState != null)
			extras = savedInstanceState;
		else
			extras = this.getIntent().getExtras();
		// Without extras nothing is built, and m_adapter and m_parentCommentView stay null.
		if (extras != null) {
			// The parent comment comes through a static Global field, not the intent. It is
			// cleared after reading, and onSaveInstanceState puts it back for recreation, and also
			// into the saved state, which is read when a new process finds the field empty.
			m_parentCommentInfo = Global.s_transferCommentInfo;
			Global.s_transferCommentInfo = null;
			if (m_parentCommentInfo == null && savedInstanceState != null)
				m_parentCommentInfo = (CommentInfo) savedInstanceState.getSerializable("parentCommentInfo");
			m_entryID = extras.getInt("entryID");

			m_parentCommentView = new StaticCommentItemButton(this, m_entryID);
			m_parentCommentView.setBackgroundColor(this.getResources().getColor(R.color.light));
			m_parentCommentView.update(m_parentCommentInfo);
			m_parentCommentView.setTag(m_parentCommentInfo);

			// fetch avatar
			final ImageView avatarView = (ImageView) m_parentCommentView.findViewById(R.id.avatar);
			(new FetchAvatar()).execute(new TaskReceiverEx<Void, Drawable>() {
				@Override
				public ActivityManager.Activity getActivity() {
					return SubCommentListActivity.this;
				}

				@Override
				protected void doOnSucceededNoThrow(Drawable result) {
					avatarView.setImageDrawable(result);
				}

				@Override
				protected void doOnFailed() {
				}

				@Override
				protected void doOnCanceled() {
				}
			}, m_parentCommentInfo.m_member.m_avatarURL);

			ListView listView = (ListView) this.findViewById(R.id.list);
			listView.addHeaderView(m_parentCommentView);

			// we don't need user interection on header view
			m_parentCommentView.setClickable(false);

			m_adapter = new SubCommentListAdapter(listView);
			listView.setAdapter(m_adapter);
			m_adapter.load(this, m_parentCommentInfo.m_id, m_entryID);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save data
		Global.s_transferCommentInfo = m_parentCommentInfo;
		outState.putSerializable("parentCommentInfo", m_parentCommentInfo);
		outState.putInt("entryID", m_entryID);
	}

	@Override
	public void onCommentCreated(CreateCommentParam param) {
		// Only replies to this parent count. The parent is the list's own CommentInfo, whose
		// adapter (notified first) has already raised the count, so the label is only redrawn. For
		// example, 2 becomes 3 and shows as the reply label followed by "[3]". The list is then
		// reloaded.
		if (m_parentCommentInfo.m_id == param.m_parentCommentID) {
			Button replieButton = (Button) m_parentCommentView.findViewById(R.id.replie);
			String replieText = this.getResources().getString(R.string.replie);
			replieText = m_parentCommentInfo.m_replieCount > 0 ? replieText
					+ String.format("[%d]", m_parentCommentInfo.m_replieCount) : replieText;
			replieButton.setText(replieText);

			// refresh list
			m_adapter.load(this, m_parentCommentInfo.m_id, m_entryID);
		}
	}

	private CommentInfo m_parentCommentInfo;
	private int m_entryID;
	private CommentItemButton m_parentCommentView;

	private SubCommentListAdapter m_adapter;
}
