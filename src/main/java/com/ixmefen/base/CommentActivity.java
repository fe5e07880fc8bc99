/*
 * A caption-bar page where the user writes a comment and sets a star rating, then submits it
 * through the User singleton. onCreate reads its inputs from saved state or, failing that, intent
 * extras: an UpdateCollectionParam or a CreateCommentParam, a catalog ID, a previous-status
 * string, and any saved rating and text. The right caption button copies the rating and text into
 * whichever param is present and calls one of four User methods. When that call returns true, a
 * listener is created lazily and returns to the previous activity once the matching notification
 * arrives. onSaveInstanceState writes the same keys onCreate reads.
 */
package com.ixmefen.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.api.UpdateCollectionParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;
import com.ixmefen.widget.StarRatingControl;

public class CommentActivity extends CaptionActivity
{
	/**
	 * 提交评论触发的参数名
	 */
	public static final String PARAM_CREATE_COMMENT = "createComment";
	/**
	 * 更新用户收藏触发的参数名
	 */
	public static final String PARAM_UPDATE_COLLECTION = "updateCollection";
	/**
	 * 托管该activity的catalogID
	 */
	public static final String PARAM_CATALOG_ID = "catalogID";
	/**
	 * 到达该页面前的用户状态
	 */
	public static final String PARAM_PREV_STATUS = "prevStatus";
	/**
	 * 当前的评论内容
	 */
	public static final String PARAM_CONTENT = "content";
	/**
	 * 当前的评分
	 */
	public static final String PARAM_RATING = "rating";
	
	/**
	 * 评分描述相关
	 */
	public static final String RATING_DESCRIPTION_SYMBOL = " ";
	
	/**
	 * 发布评论通知监听器
	 */
	private User.OnCreateCommentListener m_onCreateCommentListener;
	/**
	 * 用户收藏更新监听器
	 */
	private User.OnCollectionListener m_onCollectionListener;
		
	/**
	 * 提交评论参数
	 */
	private CreateCommentParam m_createCommentParam;
	
	/**
	 * 更新用户收藏参数
	 */
	private UpdateCollectionParam m_updateCollectionParam;
	
	/**
	 * 被托管的catalogID
	 */
	private int m_catalogID;
	
	/**
	 * 进入该页面前的用户状态
	 */
	private UpdateCollectionParam.Status m_prevStatus = null;
	
	/**
	 * 创建用户评论通知监听器
	 * @return
	 */
	private User.OnCreateCommentListener createOnUserCreateCommentListener()
	{
		// The instance initializer subscribes the listener as soon as it is constructed, both with
		// User and through attachUserCreateCommentListener. Callers store the result in
		// m_onCreateCommentListener and create it only while that field is null, so it is
		// subscribed at most once.
		return new User.OnCreateCommentListener()
		{
			{
				User.getInstance().addCreateCommentListener(this);
				attachUserCreateCommentListener(this);
			}
			public void onCommentCreated(CreateCommentParam param)
			{
				// Only a notification whose param equals the one this page submitted closes the
				// page, by CreateCommentParam.equals; comments created elsewhere are ignored.
				if(param.equals(m_createCommentParam))
					ActivityManager.getInstance().toPrevActivity(CommentActivity.this);
			}	
		};
	}
	
	/**
	 * 创建用户收藏通知监听器
	 * @return
	 */
	private User.OnCollectionListener createOnUserCollectionListener()
	{
		return new User.OnCollectionListener()
		{
			{
				// The listener subscribes itself on construction, like the comment listener above,
				// and is kept in m_onCollectionListener so it is created once.
				User.getInstance().addCollectionListener(this);
				attachUserCollectionListener(this);
			}
			@Override
			public void onCollectionUpdated(int catalogID, int entryID, 
					UpdateCollectionParam.Status collectionStatus, UpdateCollectionParam.Status prevStatus)
			{
				// All four values must match the submitted update before the page closes.
				// Dereferencing m_updateCollectionParam is fine here because this listener is only
				// created inside the branch where that field is non-null.
				if(catalogID == m_catalogID
						&& entryID == m_updateCollectionParam.m_entryID
						&& collectionStatus == m_updateCollectionParam.m_status
						&& prevStatus == m_prevStatus)
					ActivityManager.getInstance().toPrevActivity(CommentActivity.this);								
			}
			@Override
			public void onCollectionRemoved(int catalogID, int entryID,
					UpdateCollectionParam.Status oldStatus)
			{			
			}
		};
	}
	
	@Override
	public int getLayoutResourceID()
	{
		return R.layout.comment_page;
	}
		
	@Override
	protected void initCaptionLeft()
	{
		// The left caption button goes through back(), the same path as the hardware back key, so
		// unsaved text still prompts for confirmation.
		View btnLeft = getCaptionLeftView(getCaptionView());
		if (null != btnLeft) 
		{
			btnLeft.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					back();
				}
			});
		}
	}
										 
	@Override
	protected void initCaptionRight()
	{
		View btnRight = getCaptionRightView(getCaptionView());
		if (null != btnRight) 
		{
			btnRight.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{	
					// Update-collection mode takes precedence: the create-comment branch runs only
					// when m_updateCollectionParam is null.
					if(null != m_updateCollectionParam)
					{					
						StarRatingControl star = (StarRatingControl)findViewById(R.id.star_rating);
						// The float rating is truncated by the cast, so 3.9 becomes 3.
						m_updateCollectionParam.m_score = (int) star.getRating();
						
						EditText edit = (EditText)findViewById(R.id.edit);
						m_updateCollectionParam.m_content = edit.getText().toString();							
						
						// Non-empty text updates the collection and posts a comment in one call;
						// empty text falls to the else branch, which updates the collection only.
						if(m_updateCollectionParam.m_content != null 
								&& m_updateCollectionParam.m_content.length() > 0)								
						{					
							CreateCommentParam param = new CreateCommentParam();
							param.m_entryID = m_updateCollectionParam.m_entryID;
							// The status is mapped by name from the collection enum to the comment
							// enum. Any other value leaves param.m_status as the constructor set
							// it.
							switch(m_updateCollectionParam.m_status)
							{
								case WISH:
									param.m_status = CreateCommentParam.Status.WISH;
									break;
								case DOING:
									param.m_status = CreateCommentParam.Status.DOING;
									break;
								case DID:
									param.m_status = CreateCommentParam.Status.DID;
									break;
								default:
									break;
							}
							param.m_score = m_updateCollectionParam.m_score;
							param.m_content = m_updateCollectionParam.m_content;
							boolean pending = User.getInstance().updateCollectionAndCreateComment(CommentActivity.this, 
																						m_catalogID,
																						m_updateCollectionParam,
																						m_prevStatus,
																						param);													
							// Only the collection listener is created, even though a comment is
							// also posted, so the page closes on the collection notification.
							if(pending && null == m_onCollectionListener)
								m_onCollectionListener = createOnUserCollectionListener();			
						}
						else
						{
							boolean pending = User.getInstance().updateCollection(CommentActivity.this, 
													m_catalogID,
													m_updateCollectionParam,
													m_prevStatus);													
							
								//文是空的只更新收藏
								if(pending && null == m_onCollectionListener)
									m_onCollectionListener = createOnUserCollectionListener();						
						}
						//end update collection
					}
					//end if(null != m_updateCollectionParam)
					else if(null != m_createCommentParam)
					{										
						StarRatingControl star = (StarRatingControl)findViewById(R.id.star_rating);
						m_createCommentParam.m_score = (int) star.getRating();					
						
						EditText edit = (EditText)findViewById(R.id.edit);
						m_createCommentParam.m_content = edit.getText().toString();
						
						// In create mode, empty text is refused: the dialog's OK button only
						// dismisses it and nothing is submitted.
						if(m_createCommentParam.m_content == null 
								|| m_createCommentParam.m_content.length() == 0)
							//用户啥都没输就评论
						{
							new AlertDialog.Builder(CommentActivity.this)
							.setMessage(getResources().getString(R.string.no_content_is_disallowable))
							.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which){}
							}).show();							
						}
						else if(m_createCommentParam.m_score > 0)
						//用户打了分，就是正式对本条目的评论
						{
							// With a score, a previous WISH becomes DOING, DOING and DID are kept,
							// and no previous status also becomes DOING. For example, prevStatus
							// DID gives both the comment and the collection update status DID.
							if(UpdateCollectionParam.Status.WISH == m_prevStatus)
								m_createCommentParam.m_status = CreateCommentParam.Status.DOING;
							else if(null != m_prevStatus)
							{
								switch(m_prevStatus)
								{
									case WISH:
										m_createCommentParam.m_status = CreateCommentParam.Status.WISH;
										break;
									case DOING:
										m_createCommentParam.m_status = CreateCommentParam.Status.DOING;
										break;
									case DID:
										m_createCommentParam.m_status = CreateCommentParam.Status.DID;
										break;
								}
							}
							else
								m_createCommentParam.m_status = CreateCommentParam.Status.DOING;
							
							// A collection update is built to mirror the comment: same entry,
							// status mapped back by name, and the same score and text.
							UpdateCollectionParam updateCollectionParam = new UpdateCollectionParam();
							updateCollectionParam.m_entryID = m_createCommentParam.m_entryID;
							if(null != m_createCommentParam.m_status)
							{
								switch(m_createCommentParam.m_status)
								{
									case WISH:
										updateCollectionParam.m_status = UpdateCollectionParam.Status.WISH;
										break;
									case DOING:
										updateCollectionParam.m_status = UpdateCollectionParam.Status.DOING;
										break;
									case DID:
										updateCollectionParam.m_status = UpdateCollectionParam.Status.DID;
										break;
								}								
							}
							else
								updateCollectionParam.m_status = m_prevStatus;						
							updateCollectionParam.m_score = m_createCommentParam.m_score;
							updateCollectionParam.m_content = m_createCommentParam.m_content;
							
							// The comment listener is registered here, so the page closes when a
							// notification equal to m_createCommentParam arrives.
							boolean pending = User.getInstance().createCommentAndUpdateCollection(CommentActivity.this, m_createCommentParam, m_catalogID, 
																						updateCollectionParam, m_prevStatus);												
							if(pending && null == m_onCreateCommentListener)
								m_onCreateCommentListener = createOnUserCreateCommentListener();
						}
						//end if(m_createCommentParam.m_score > 0)
						else
						//用户没有打分，只是评论
						{
							// Without a score, the status is copied from the previous status. With
							// no previous status, m_status keeps whatever value arrived with the
							// deserialized param.
							if(null != m_prevStatus)
							{
								switch(m_prevStatus)
								{
									case WISH:
										m_createCommentParam.m_status = CreateCommentParam.Status.WISH;
										break;
									case DOING:
										m_createCommentParam.m_status = CreateCommentParam.Status.DOING;
										break;
									case DID:
										m_createCommentParam.m_status = CreateCommentParam.Status.DID;
										break;
								}
							}
							
							// Only the comment is posted; the collection is not touched on this
							// path.
							boolean pending = User.getInstance().createComment(CommentActivity.this, m_createCommentParam);
							if(pending && null == m_onCreateCommentListener)
								m_onCreateCommentListener = createOnUserCreateCommentListener();
						}//end else
					}//end else
				}
			});
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		
		// On first creation the intent extras stand in for saved state; on recreation the saved
		// bundle wins.
		if (null == savedInstanceState)
			savedInstanceState = getIntent().getExtras();
		
		String content = null;
		float rating = 0;
		
		//取出更新收藏参数
		String status = null;
		if (null != savedInstanceState)
		{
			m_updateCollectionParam = (UpdateCollectionParam)savedInstanceState.getSerializable(PARAM_UPDATE_COLLECTION);			
			m_createCommentParam = (CreateCommentParam)savedInstanceState.getSerializable(PARAM_CREATE_COMMENT);	
			m_catalogID = savedInstanceState.getInt(PARAM_CATALOG_ID);
			status = savedInstanceState.getString(PARAM_PREV_STATUS);	
			
			// The string is matched against the enum names written by onSaveInstanceState and by
			// CommentListActivity. A missing or unmatched string leaves m_prevStatus null.
			if(UpdateCollectionParam.Status.WISH.toString().equals(status))
				m_prevStatus = UpdateCollectionParam.Status.WISH;
			else if(UpdateCollectionParam.Status.DOING.toString().equals(status))
				m_prevStatus = UpdateCollectionParam.Status.DOING;
			else if(UpdateCollectionParam.Status.DID.toString().equals(status))
				m_prevStatus = UpdateCollectionParam.Status.DID;
			
			// Bundle returns 0 for a missing float and null for a missing string, so nothing is
			// restored below in those cases.
			rating = savedInstanceState.getFloat(PARAM_RATING);
			
			content = savedInstanceState.getString(PARAM_CONTENT);									
		}
		
		if(null != m_updateCollectionParam)
		//愿望、看过等提示
		{	
			EditText edit = (EditText)findViewById(R.id.edit);
			// The hint marks the comment optional here because empty text in collection mode still
			// submits a collection-only update.
			String hint = getResources().getString(R.string.please_comment);
			hint += getResources().getString(R.string.optional);
			edit.setHint(hint);
			
			if(m_updateCollectionParam.m_content != null
					&& m_updateCollectionParam.m_content.length() > 0)
					//说明用户之前评论过
			{
				edit.setText(m_updateCollectionParam.m_content);
			}
		}
		else if(null != m_createCommentParam)
		{
			EditText edit = (EditText)findViewById(R.id.edit);
			edit.setHint(R.string.please_comment);
			
			// A value other than -1 in either field marks a reply, and replies carry no rating, so
			// the rating panel is hidden.
			if(-1 != m_createCommentParam.m_parentCommentID
					|| -1 != m_createCommentParam.m_imageID)
			//本次评论是回复的话，隐藏打分控件
			{
				View ratingPanel = findViewById(R.id.rating_panel);
				ratingPanel.setVisibility(View.GONE);
			}
			
			
			if(m_createCommentParam.m_content != null
					&& m_createCommentParam.m_content.length() > 0)
					//说明用户之前评论过
			{
				edit.setText(m_createCommentParam.m_content);
			}
			edit.requestFocus();
		}
		
		// The saved rating and text are applied after the param's stored content, so the user's
		// in-progress edits win over it.
		if(Float.compare(rating, 0) > 0)
		{
			StarRatingControl star = (StarRatingControl)findViewById(R.id.star_rating);
			star.setRating(rating);
		}
		
		if(content != null && content.length() > 0)
		{
			EditText edit = (EditText)findViewById(R.id.edit);
			edit.setText(content);
		}
		
		// The right caption view is cast to Button, so the layout must supply a Button in that
		// slot.
		Button btnCommit = (Button)getCaptionRightView(getCaptionView());
		btnCommit.setText(R.string.commit);
		// 打评分后的文字友好性提示
		StarRatingControl star = (StarRatingControl)findViewById(R.id.star_rating);
		star.setRatingChangedListener(new StarRatingControl.OnRatingChangedListener()
		{
			@Override
			public void onRatingChanged(float score)
			{
				// The score is divided by 10 and placed into five bands with inclusive upper
				// bounds of 0.2 each. Score 2 gives 0.2, description 1; score 5 gives 0.5,
				// description 3; score 9 gives 0.9, description 5; score 0 clears the text.
				float rating = score / 10.f;	
				
				TextView textView = (TextView)findViewById(R.id.rating_description);
				if (Float.compare(rating, 0f) <= 0)
					textView.setText("");
				else if (Float.compare(rating, 0f) > 0 && Float.compare(rating, 0.2f) <= 0)
					textView.setText(RATING_DESCRIPTION_SYMBOL + getResources().getString(R.string.rating_description_1));
				else if (Float.compare(rating, 0.2f) > 0 && Float.compare(rating, 0.4f) <= 0)
					textView.setText(RATING_DESCRIPTION_SYMBOL + getResources().getString(R.string.rating_description_2));
				else if (Float.compare(rating, 0.4f) > 0 && Float.compare(rating, 0.6f) <= 0)
					textView.setText(RATING_DESCRIPTION_SYMBOL + getResources().getString(R.string.rating_description_3));
				else if (Float.compare(rating, 0.6f) > 0 && Float.compare(rating, 0.8f) <= 0)
					textView.setText(RATING_DESCRIPTION_SYMBOL + getResources().getString(R.string.rating_description_4));
				else if (Float.compare(rating, 0.8f) > 0)
					textView.setText(RATING_DESCRIPTION_SYMBOL + getResources().getString(R.string.rating_description_5));
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if(null != m_updateCollectionParam)
			outState.putSerializable(PARAM_UPDATE_COLLECTION, m_updateCollectionParam);
		
		if(null != m_createCommentParam)
			outState.putSerializable(PARAM_CREATE_COMMENT, m_createCommentParam);
		
		outState.putInt(PARAM_CATALOG_ID, m_catalogID);
		
		if(m_prevStatus != null)
			outState.putString(PARAM_PREV_STATUS, m_prevStatus.toString());
		
		// Only a positive rating and non-empty text are saved, matching the checks onCreate
		// applies when restoring.
		float rating = ((StarRatingControl)findViewById(R.id.star_rating)).getRating();
		if(Float.compare(rating, 0f) > 0)
			outState.putFloat(PARAM_RATING, rating);
		
		String content = ((EditText)findViewById(R.id.edit)).getText().toString();
		if(content != null && content.length() > 0)
			outState.putString(PARAM_CONTENT, content);
	}

	/**
	 * 使menu项不显示
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The sign-in/out item is both disabled and hidden on this page.
		MenuItem item = menu.findItem(MenuID.SIGN_IN_OUT);
		if(null != item)
			item.setEnabled(false);
		
		menu.findItem(MenuID.SIGN_IN_OUT).setVisible(false);
			
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed()
	{
		// The hardware back key shares back() so the discard prompt cannot be bypassed.
		back();
	}
	
	/**
	 * 返回动作
	 */
	private void back()
	{
		EditText edit = (EditText)findViewById(R.id.edit);
		// Only typed text triggers the confirmation; a rating alone leaves without asking. The
		// positive button leaves through ActivityManager and the negative one just dismisses.
		if(edit.getText().length() > 0)
		{
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.ensure_back_title) + "?")
			.setMessage(getString(R.string.ensure_back))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{					
					ActivityManager.getInstance().toPrevActivity(CommentActivity.this);
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{					
				}
			})
			.show();
		}
		else
			ActivityManager.getInstance().toPrevActivity(this);
	}
}
