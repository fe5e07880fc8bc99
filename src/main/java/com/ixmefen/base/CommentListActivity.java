/*
 * Lists the comments for one entry, with a header button that opens CommentActivity in
 * create-comment mode. onCreate subscribes this activity to User's comment and activity
 * notifications, adds the header, and reads the entry ID, catalog ID and previous status from
 * saved state or extras before loading the adapter. If the user check fails on a tap, the tapped
 * view is kept and clicked again once onActivityChanged reports true. A new top-level comment on
 * this entry reloads the list.
 */
package com.ixmefen.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.user.User;
import com.ixmefen.widget.CommentListAdapter;

public class CommentListActivity extends CaptionActivity
								 implements 
								 User.OnCreateCommentListener,
								 User.OnActivityListener
{		
//***********************************************************    
//    consts
//***********************************************************	
	public static final int SHOW_SUB_COMMENT_LIST_ACTIVITY = 1;
	

//*********************************************************** 
//     members
//***********************************************************	    
	
	/**
	 * catalog的detail文件ID、目前就是条目ID
	 */
	private int m_entryID;
	
	/**
	 * 被托管的catalogID
	 */
	private int m_catalogID;
	
	/**
	 * 进入当前页面前，该条目的用户状态
	 */
	private String m_prevStatusString;
	
	/**
	 * 待处理的点击项
	 */
	private View m_peddingClickView;
	
	/**
	 * 评论列表适配器
	 */
	private CommentListAdapter m_adapter;
	
//*********************************************************** 
//    override
//***********************************************************	
		
	@Override
	public int getLayoutResourceID()
	{
		return R.layout.comment_list_page;
	}
	
	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		User.getInstance().addCreateCommentListener(this);
		attachUserCreateCommentListener(this);
		
		User.getInstance().addActivityListener(this);
		attachUserActivityListener(this);

		ListView listView = (ListView) findViewById(R.id.list);			
		View commentButton = LayoutInflater.from(this).inflate(R.layout.comment_on_button, null);
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // When the check fails, the view is remembered so onActivityChanged can replay
                // this click after the user becomes active.
                if(checkUserActivity())
                {
                	Intent intent = new Intent(CommentListActivity.this, CommentActivity.class);
                	intent.putExtra("backText", getString(R.string.back));
                	intent.putExtra("titleText", getResources().getString(R.string.comment_on));
                	// Only the entry ID is set. No update param is passed, so CommentActivity runs
                	// in create-comment mode. The status string is passed through unchanged and
                	// parsed there against the UpdateCollectionParam.Status names.
                	CreateCommentParam param = new CreateCommentParam();
                	param.m_entryID = m_entryID;
                	intent.putExtra(CommentActivity.PARAM_CREATE_COMMENT, param);
                	intent.putExtra(CommentActivity.PARAM_CATALOG_ID, m_catalogID);
                	intent.putExtra(CommentActivity.PARAM_PREV_STATUS, m_prevStatusString);
                	CommentListActivity.this.postIntent(intent);
                }
                else
                	m_peddingClickView = view;
            }
        };
        commentButton.setOnClickListener(onClickListener);	
        // addHeaderView runs before setAdapter below, the order older ListView versions require.
        listView.addHeaderView(commentButton);      	
        
        if (null == savedInstanceState)
			savedInstanceState = getIntent().getExtras();	
        
        // Without extras or saved state, m_adapter stays null, which is why the notification
        // handlers check it.
        if(null != savedInstanceState)
        {
        	//取出entryID
			m_entryID = savedInstanceState.getInt("entryID");
			
			//初始化适配器
			m_adapter = new CommentListAdapter(listView);
			listView.setAdapter(m_adapter);
			//加载评论列表
			m_adapter.load(this, m_entryID);
			
			//取出被托管catalogID
			m_catalogID = savedInstanceState.getInt("catalogID");
			
			m_prevStatusString = savedInstanceState.getString("prevStatus");											
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("entryID", m_entryID);
		outState.putInt("catalogID", m_catalogID);
		outState.putString("prevStatus", m_prevStatusString);
	}

	@Override
	public void onCommentCreated(CreateCommentParam param)
	{		
		// Only top-level comments for this entry, those with parentCommentID -1, trigger a reload;
		// replies are ignored here.
		if(m_entryID == param.m_entryID
				&& 
				-1 == param.m_parentCommentID
				&& null != m_adapter)
					//针对主评论
			m_adapter.loadComments(this);

	}
	
	/**
	 * 接收activity消息
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
				
		switch(requestCode)
		{
			case SHOW_SUB_COMMENT_LIST_ACTIVITY:
				if(null != m_adapter)
					m_adapter.notifyDataSetChanged();
				break;
		}
	}
	
	/**
	 * 检查用户状态，若未登录，则弹出登录对话框
	 */
	private boolean checkUserActivity()
	{
		return User.getInstance().checkUserActivity(this
				, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Dismissing the login dialog drops the pending click, so a later change in
				// activity does not replay it.
				m_peddingClickView = null;
			}
		});
	}
	
	public void onActivityChanged(boolean activity)
	{
		// The pending click is replayed at most once and cleared either way.
		if (activity && null != m_peddingClickView)
			m_peddingClickView.performClick();
		m_peddingClickView = null;
	}
}
