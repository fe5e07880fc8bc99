/*
 * Shows one image as a list header above its comment list and lets the user open a comment editor
 * for that image. The image arrives through the static Global.s_transferImage slot, which onCreate
 * empties and onSaveInstanceState refills so a recreated instance can take it again, while the IDs
 * come from saved state or intent extras. Opening the editor is gated by a login check: a click
 * made while the user is inactive is stored in m_peddingClickView and replayed by
 * onActivityChanged once the user becomes active. Creating a comment with parent ID -1 on this
 * image reloads the list through the shared adapter.
 */
package com.ixmefen.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.user.User;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;
import com.ixmefen.widget.ImageCommentListAdapter;

public class ImageCommentListActivity extends CaptionActivity implements User.OnCreateCommentListener, User.OnActivityListener
{
    // 参数
    public static final String PARAM_IMAGE_ID = "imageID";
    
    /**
     * Request code checked in onActivityResult; a result for it redraws the adapter's rows without
     * reloading them.
     */
    public static final int SHOW_SUB_COMMENT_LIST_ACTIVITY = 1;
    // 被激活时重复点击的区域
    private View m_peddingClickView;
    
    /**
     * Padding in pixels on all four sides of the header image, converted from 10dip once when the
     * class loads.
     */
    public static final int IMAGE_VIEW_PADDING = Dimension.dip2px(10);
    
    private int m_entryID;
    private int m_imageID;
    private Drawable m_image;
    
    private ImageCommentListAdapter m_adapter;
    
    /**
     * 检查用户是否处于活动状态，如果没有处于活动状态，弹出提示框提示用户登录
     * 调用这个函数的时候要保存点击的区域，因为用户重新登录之后会调用m_peddingClickView的
     * performClick
     * 
     * @return 如果处于活动状态返回true，用户点击事件应该继续进行；否则返回false
     */
    private boolean checkUserActivity()
    {
        // When the supplied dialog listener fires, the stored click is dropped, so
        // onActivityChanged has nothing to replay.
        return User.getInstance().checkUserActivity(this,
            new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ImageCommentListActivity.this.m_peddingClickView = null;
                }
            });
    }
    
    @Override
    public int getLayoutResourceID()
    {
        return R.layout.image_comment_list_page;
    }
    
    @Override
    protected void initCaptionRight()
    {
        View v = getCaptionRightView(getCaptionView());
        if (null != v)
        {
            v.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    if (checkUserActivity())
                    {
                        Intent intent = new Intent(ImageCommentListActivity.this,
                            CommentActivity.class);
                        intent.putExtra("backText", getResources()
                            .getString(R.string.back));
                        intent.putExtra("titleText",
                            getResources().getString(R.string.comment_on));
                        
                        // The editor gets the entry and image IDs in a CreateCommentParam under
                        // the key createComment; no parent comment ID is set here.
                        CreateCommentParam param = new CreateCommentParam();
                        param.m_entryID = m_entryID;
                        param.m_imageID = m_imageID;
                        
                        intent.putExtra("createComment", param);
                        
                        postIntent(intent);
                    }
                    else
                    {
                        // 记下点击的区域，登录后重复点击
                        m_peddingClickView = v;
                    }
                }
            });
        }
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Registers with the User singleton for comment-created and activity-change callbacks, and
        // hands each listener to the matching attach method as well.
        User.getInstance().addCreateCommentListener(this);
        attachUserCreateCommentListener(this);
        User.getInstance().addActivityListener(this);
        attachUserActivityListener(this);
        
        ListView listView = (ListView) this.findViewById(R.id.list);
        ImageView image = new ImageView(this);
        
        image.setAdjustViewBounds(true);
        image.setPadding(IMAGE_VIEW_PADDING, IMAGE_VIEW_PADDING,
            IMAGE_VIEW_PADDING, IMAGE_VIEW_PADDING);
        image.setBackgroundColor(getResources().getColor(R.color.light));
        
        AbsListView.LayoutParams parm = new AbsListView.LayoutParams(
            android.view.ViewGroup.LayoutParams.FILL_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Caps the header at the display height minus 150dip; e.g. on an 800-pixel display where
        // 150dip converts to 225 pixels, the cap is 575.
        image.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight() - Dimension.dip2px(150));
        image.setLayoutParams(parm);
        listView.addHeaderView(image);
        
        // Saved state wins over the intent extras; if both are missing no IDs are read and no
        // adapter is made, so m_adapter stays null and the callbacks below skip it.
        Bundle bundle = savedInstanceState;
        if (bundle == null)
        {
            bundle = getIntent().getExtras();
        }
        
        if (bundle != null)
        {
            m_entryID = bundle.getInt("entryID");
            m_imageID = bundle.getInt(PARAM_IMAGE_ID);
            // Take the image and clear the slot, so a later reader of the slot does not get this
            // image unless onSaveInstanceState puts it back.
            m_image = Global.s_transferImage;
            Global.s_transferImage = null;
            image.setImageDrawable(m_image);
            
            m_adapter = new ImageCommentListAdapter(listView);
            listView.setAdapter(m_adapter);
            m_adapter.load(this, m_imageID, m_entryID);
        }
        
        // Labels the caption's right view, cast to Button, with the comment text; its click
        // handler is set in initCaptionRight.
        Button v = (Button) getCaptionRightView(getCaptionView());
        v.setText(R.string.comment_on);
    }
    
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        outState.putInt("entryID", m_entryID);
        outState.putInt(PARAM_IMAGE_ID, m_imageID);
        Global.s_transferImage = m_image;
    }
    
    @Override
    public void onCommentCreated(CreateCommentParam createComment)
    {
        // Reload only for a comment on this same image whose parent comment ID is -1; any other
        // comment leaves the list as it is.
        if (m_imageID == createComment.m_imageID
            && -1 == createComment.m_parentCommentID)
        {
            if (null != m_adapter)
            {
                m_adapter.load(this, m_imageID, m_entryID);
            }
        }
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode)
        {
            case SHOW_SUB_COMMENT_LIST_ACTIVITY:
                if (null != m_adapter)
                {
                    m_adapter.notifyDataSetChanged();
                }
                break;
        }
    }
    
    /**
     * 实现User.OnActivityListener
     */
    @Override
    public void onActivityChanged(boolean actived)
    {
        // Replay the click saved while the user was inactive, then clear it whether or not it ran,
        // so each stored click is tried at most once.
        if (actived && null != m_peddingClickView)
        {
            m_peddingClickView.performClick();
        }
        m_peddingClickView = null;
    }
}
