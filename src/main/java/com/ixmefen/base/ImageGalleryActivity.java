/*
 * Pages through a list of images in a gallery, with a caption bar and a status bar showing the
 * page number and the dig and comment counts of the selected image. The list arrives through the
 * static Global.s_transferImageInfos slot; the save button writes the selected bitmap to a JPEG
 * file, the dig button shows its request as done before it completes, and the reply button hands
 * the bitmap to ImageCommentListActivity through Global.s_transferImage. Showing the bars starts a
 * five-second timer that hides them again, and m_displayID lets a newer showing cancel an older
 * timer. A dig click made while the user is inactive is stored and replayed once the user becomes
 * active.
 */
package com.ixmefen.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.api.DigImage;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.structure.ImageInfo;
import com.ixmefen.user.User;
import com.ixmefen.utility.Global;
import com.ixmefen.widget.BackgroundFactory;
import com.ixmefen.widget.ImageGalleryAdapter;
import com.ixmefen.widget.MultiTouchImageView;
import com.ixmefen.widget.OneSwitchGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class ImageGalleryActivity extends CaptionActivity implements User.OnActivityListener, User.OnCreateCommentListener
{
    // 传递参数
    public static final String PARAM_SELECTED_POSITION = "selectedPosition";
    // 文件名前缀，保存到sd卡时将利用这个参数做文件命名
    public static final String PARAM_IMAGE_NAME_PREFIX = "imageNamePrefix";
    // 图片列表，重建时从保存的状态中取回
    public static final String PARAM_IMAGE_INFOS = "imageInfos";
    
    // 显示时间， 5秒
    public static final int DISPLAY_TIME = 5000;
    
    /**
     * Drawable IDs given to BackgroundFactory.CreateIconBtnBkg in onCreate to build the dig
     * button's background.
     */
    public static final int[] DIG_UP_ICON = {
            R.drawable.dig_up_pressed, R.drawable.dig_up,
            R.drawable.dig_up_disable};
    
    /**
     * Same role for the reply button's background.
     */
    public static final int[] REPLIE_ICON = {
            R.drawable.replie_pressed, R.drawable.replie,
            R.drawable.replie_disable};
    
    /**
     * One entry per gallery page, indexed by the selected position; dig and onCommentCreated
     * change the counts in these objects directly, and updateStatusBar shows them.
     */
    private ArrayList<ImageInfo> m_imageInfos;
    
    // 数据属性
    // 当前词条ID
    private int m_entryID;
    // 文件名前缀
    private String m_imageNamePrefix;
    
    /**
     * 窗口样式
     */
    private int m_fullScreenFlag = ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
    
    /**
     * 辅助类，主要用于定时
     */
    private Handler m_handler = new Handler();
    
    // 显示ID，用这个标识保证倒数动作的正常进行
    private int m_displayID = 0;
    
    // 被激活时重复点击的区域
    private View m_peddingClickView;
    
    // 取到状态栏
    View getStatusBar()
    {
        // This view holds the dig_up and replie buttons looked up in updateStatusBar and onCreate.
        return findViewById(R.id.status_bar);
    }
    
    public void setFullScreen()
    {
        // Toggles: hides the bars when they are shown, and shows them, starting the hide timer,
        // when they are hidden.
        setFullScreen(!isFullScreen());
    }
    
    public void setFullScreen(boolean flag)
    {
        // Each branch runs only on a real change, so a repeated call with the same flag does
        // nothing and starts no extra timer. m_fullScreenFlag starts as the complement of
        // FLAG_FULLSCREEN, so the activity begins in the shown state.
        if (flag && !isFullScreen())
        {
            // 设置全屏标志
            getCaptionView().setVisibility(View.GONE);
            getStatusBar().setVisibility(View.GONE);
            
            m_fullScreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        else if (!flag && isFullScreen())
        {
            // Bumping the counter makes any timer from an earlier showing stale. E.g. show (ID 1,
            // timer A), hide, show again (ID 2, timer B): when A fires it sees 2 instead of 1 and
            // does nothing, so the bars stay for B's full five seconds.
            m_displayID++;
            
            // 设置不全屏标志
            getCaptionView().setVisibility(View.VISIBLE);
            getStatusBar().setVisibility(View.VISIBLE);
            
            m_fullScreenFlag = ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            
            // The Runnable's own m_displayID shadows the activity's field and keeps the value it
            // had when posted; run compares the two through ImageGalleryActivity.this. m_handler
            // was made with the activity, so the check runs on the main thread after DISPLAY_TIME
            // milliseconds.
            m_handler.postDelayed(new Runnable() {
                // 显示ID拷贝，用于检查是否发生了被修改
                private int m_displayID = ImageGalleryActivity.this.m_displayID;
                
                @Override
                public void run()
                {
                    if (ImageGalleryActivity.this.m_displayID == m_displayID)
                    {
                        setFullScreen(true);
                    }
                }
            }, DISPLAY_TIME);
        }
    }
    
    public boolean isFullScreen()
    {
        // Only FLAG_FULLSCREEN counts as full screen. Any other value, including its complement,
        // means the bars are visible.
        return WindowManager.LayoutParams.FLAG_FULLSCREEN == m_fullScreenFlag;
    }
    
    public void updateTitle()
    {
        TextView titleView = (TextView) getCaptionCenterView(getCaptionView());
        OneSwitchGallery gallery = (OneSwitchGallery) findViewById(R.id.gallery);
        // Positions are 0-based, so selecting index 0 of 12 shows 1/12.
        titleView.setText(String.format("%d/%d", gallery.getSelectedItemPosition() + 1, gallery.getCount()));
    }
    
    public void updateStatusBar()
    {
        OneSwitchGallery gallery = (OneSwitchGallery) findViewById(R.id.gallery);
        // Reads the entry at the gallery's current position, so m_imageInfos must be non-null and
        // cover that index.
        ImageInfo info = m_imageInfos.get(gallery.getSelectedItemPosition());
        
        View statusBar = getStatusBar();
        TextView button = (TextView) statusBar.findViewById(R.id.dig_up);
        // A zero count shows as an empty label instead of 0.
        button.setText(info.m_digUpCount > 0 ? String.valueOf(info.m_digUpCount) : "");
        // The dig button stays disabled for any image whose ID is in the static
        // Global.s_digedImageIDs list, so a recorded dig holds across pages and across activities
        // reading that list.
        button.setEnabled(!Global.s_digedImageIDs.contains(info.m_id));
        button = (TextView) statusBar.findViewById(R.id.replie);
        button.setText(info.m_commentCount > 0 ? String.valueOf(info.m_commentCount) : "");
    }
    
    /**
     * 检查用户是否处于活动状态，如果没有处于活动状态，弹出提示框提示用户登录
     * 调用这个函数的时候要保存点击的区域，因为用户重新登录之后会调用m_peddingClickView的
     * performClick
     * 
     * @return 如果处于活动状态返回true，用户点击事件应该继续进行；否则返回false
     */
    private boolean checkUserActivity()
    {
        // The dialog listener drops the stored click when it fires, so onActivityChanged has
        // nothing to replay.
        return User.getInstance().checkUserActivity(this,
            new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ImageGalleryActivity.this.m_peddingClickView = null;
                }
            });
    }
    
    /**
     * Optimistic dig: the button is disabled, the ID is recorded and the count is raised before
     * the request runs. A failure, a cancel or a non-empty result string rolls back the ID and the
     * count, and the status bar is redrawn so the button shows them.
     */
    private void dig(View v, final LinkedList<Integer> digedImageIDs)
    {
        // If the user is inactive nothing is sent and the count is untouched; the click is kept
        // for onActivityChanged to replay.
        if (checkUserActivity())
        {
            OneSwitchGallery gallery = (OneSwitchGallery) findViewById(R.id.gallery);
            // info is captured final so the callbacks below roll back the same image even if the
            // gallery moves on before the request ends.
            final ImageInfo info = m_imageInfos.get(gallery.getSelectedItemPosition());
            v.setEnabled(false);
            // Recording the ID first makes updateStatusBar keep the button disabled while the
            // request runs.
            digedImageIDs.add(new Integer(info.m_id));
            ++info.m_digUpCount;
            ((Button) v).setText(String.valueOf(info.m_digUpCount));
            
            new DigImage().execute(new TaskReceiverEx<Void, String>() {
                
                @Override
                public ActivityManager.Activity getActivity()
                {
                    return ImageGalleryActivity.this;
                }
                
                @Override
                protected void doOnSucceededNoThrow(String result)
                {
                    super.doOnSucceededNoThrow(result);
                    
                    if (0 < result.length())
                    {
                        // The ID is found by value first; passing info.m_id straight to remove
                        // would pick LinkedList.remove(int) and treat it as a position.
                        int index = digedImageIDs.indexOf(info.m_id);
                        if (-1 != index)
                        {
                            digedImageIDs.remove(index);
                        }
                        --info.m_digUpCount;
                        updateStatusBar();
                    }
                }
                
                @Override
                protected void doOnFailed()
                {
                    super.doOnFailed();
                    
                    // Same rollback as for a non-empty result; if the ID is already gone, only the
                    // count drops.
                    int index = digedImageIDs.indexOf(info.m_id);
                    if (-1 != index)
                    {
                        digedImageIDs.remove(index);
                    }
                    --info.m_digUpCount;
                    updateStatusBar();
                }
                
                @Override
                protected void doOnCanceled()
                {
                    super.doOnCanceled();
                    
                    int index = digedImageIDs.indexOf(info.m_id);
                    if (-1 != index)
                    {
                        digedImageIDs.remove(index);
                    }
                    --info.m_digUpCount;
                    updateStatusBar();
                }
            }, info.m_id);
        }
        else
        {
            // 记下点击的区域，登录后重复点击
            m_peddingClickView = v;
        }
    }
    
    @Override
    public int getLayoutResourceID()
    {
        return R.layout.image_gallery_page;
    }
    
    @Override
    protected void initCaptionRight()
    {
        {
            View view = getCaptionRightView(getCaptionView());
            if (null != view)
            {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view)
                    {
                        Resources resource = view.getResources();
                        try {
                            OneSwitchGallery gallery = (OneSwitchGallery) findViewById(R.id.gallery);
                            int position = gallery.getSelectedItemPosition();
                            // A drawable that is not a BitmapDrawable throws ClassCastException,
                            // caught at the end, and like a null entry falls through to the
                            // no-image toast.
                            BitmapDrawable image = (BitmapDrawable) getImageArray(ImageGalleryAdapter.IMAGE_ARRAY_KEY).get(position);
                            if (null != image)
                            {
                                // Names use the 1-based page with no extension, e.g. prefix abc at
                                // position 2 gives abc_3.
                                String name = String.format("%s_%d", m_imageNamePrefix, position + 1);
                                File file = new File(Global.PrivateStorge.GetCameraPath() + "/" + name);
                                // An existing file is never overwritten; the user gets a toast and
                                // nothing is written.
                                if (file.exists())
                                {
                                    Toast.makeText(
                                        ImageGalleryActivity.this,
                                        resource.getString(R.string.image_exist),
                                        Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                
                                FileOutputStream fops = null;
                                try {
                                    if (!file.exists())
                                    {
                                        file.createNewFile();
                                    }
                                    fops = new FileOutputStream(file);
                                    // Encodes at JPEG quality 100, the top of the 0 to 100 range.
                                    image.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fops);
                                    fops.flush();
                                    fops.close();
                                    
                                    Toast.makeText(
                                        ImageGalleryActivity.this,
                                        String.format("%s：%s", name, resource.getString(R.string.save_successfully)),
                                        Toast.LENGTH_SHORT).show();
                                }
                                catch (Exception e)
                                {
                                    // A failed write closes the stream and deletes the partial file,
                                    // so the exists check does not block a retry.
                                    try {
                                        if (null != fops)
                                            fops.close();
                                    } catch (Exception closeError) {}
                                    file.delete();
                                    e.printStackTrace();
                                    Toast.makeText(
                                        ImageGalleryActivity.this,
                                        String.format("%s：%s", name, resource.getString(R.string.save_unsuccessfully)),
                                        Toast.LENGTH_SHORT).show();
                                }
                                // Once a bitmap is found, success and failure both return here, so
                                // the toast below covers only a null or non-bitmap drawable.
                                return;
                            }
                        }
                        catch (ClassCastException e) {}
                        Toast.makeText(
                            ImageGalleryActivity.this,
                            resource.getString(R.string.no_image_for_store),
                            Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        User.getInstance().addActivityListener(this);
        attachUserActivityListener(this);
        User.getInstance().addCreateCommentListener(this);
        attachUserCreateCommentListener(this);
        
        // Starting shown, the first call hides the bars and the second shows them again, which
        // also starts the five-second hide timer.
        setFullScreen(true);
        setFullScreen(false);
        
        Button v = (Button) getCaptionRightView(getCaptionView());
        v.setText(R.string.save);
        
        Bundle bundle = savedInstanceState;
        if (bundle == null)
        {
            bundle = getIntent().getExtras();
        }
        
        if (bundle != null)
        {
            // The list arrives through a static slot and is cleared once taken.
            // onSaveInstanceState puts it back for recreation, and also into the saved state,
            // which is read when a new process finds the slot empty.
            m_imageInfos = Global.s_transferImageInfos;
            Global.s_transferImageInfos = null;
            if (null == m_imageInfos && null != savedInstanceState)
                m_imageInfos = (ArrayList<ImageInfo>) savedInstanceState.getSerializable(PARAM_IMAGE_INFOS);
            
            // A missing key reads as 0 or null, so without a position the gallery opens on the
            // first image.
            int position = bundle.getInt(PARAM_SELECTED_POSITION);
            m_imageNamePrefix = bundle.getString(PARAM_IMAGE_NAME_PREFIX);
            m_entryID = bundle.getInt("entryID");
            
            ImageGalleryAdapter adapter = new ImageGalleryAdapter(m_imageInfos);
            
            OneSwitchGallery gallery = (OneSwitchGallery) findViewById(R.id.gallery);
            gallery.setAdapter(adapter);
            gallery.setSelection(position);
            // Each selection change refreshes the n/m title and the status bar from the new entry.
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    updateTitle();
                    updateStatusBar();
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Clicks on a MultiTouchImageView page do not toggle the bars; any other page
                    // view does.
                    if (!(view instanceof MultiTouchImageView))
                    {
                        setFullScreen();
                    }
                }
            });
        }
        
        View statusBar = getStatusBar();
        
        {
            View view = statusBar.findViewById(R.id.dig_up);
            view.setBackgroundDrawable(BackgroundFactory.CreateIconBtnBkg(this, DIG_UP_ICON));
            view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    // Passes the shared static list, so the dig is recorded for every reader of
                    // Global.s_digedImageIDs.
                    dig(v, Global.s_digedImageIDs);
                }
            });
        }
        {
            View view = statusBar.findViewById(R.id.replie);
            view.setBackgroundDrawable(BackgroundFactory.CreateIconBtnBkg(this, REPLIE_ICON));
            view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    OneSwitchGallery gallery = (OneSwitchGallery)findViewById(R.id.gallery);
                    try
                    {
                        // The gallery's children hold only visible pages, so the selected page's
                        // child index is its position minus the first visible position; e.g.
                        // selected 7 with 6 first visible gives child 1.
                        Bitmap bitmap = ((MultiTouchImageView) gallery.getChildAt(gallery.getSelectedItemPosition() - gallery.getFirstVisiblePosition())).getBitmap();
                        if (null != bitmap)
                        {
                            // The drawable wraps Bitmap.createBitmap of the page bitmap and goes
                            // into the static slot that ImageCommentListActivity.onCreate takes
                            // and clears.
                            Global.s_transferImage = new BitmapDrawable(Bitmap.createBitmap(bitmap));
                            ImageInfo imageInfo = m_imageInfos.get(gallery.getSelectedItemPosition());
                            
                            Intent intent = new Intent(ImageGalleryActivity.this, ImageCommentListActivity.class);
                            intent.putExtra("backText", getResources().getString(R.string.back));
                            intent.putExtra("entryID", m_entryID);
                            intent.putExtra(ImageCommentListActivity.PARAM_IMAGE_ID, imageInfo.m_id);
                            ActivityManager.getInstance().toNextActivity(ImageGalleryActivity.this, intent);
                            
                            return;
                        }
                    }catch (ClassCastException e)
                    {
                    }
                    // Reached when the child is not a MultiTouchImageView or has no bitmap yet;
                    // the OK button only closes the dialog.
                    new AlertDialog.Builder(ImageGalleryActivity.this).
                    setMessage(
                            ImageGalleryActivity.this.getResources().getString(R.string.image_is_not_ready)).
                        setNegativeButton(ImageGalleryActivity.this.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).show();
                }
            });
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        OneSwitchGallery gallery = (OneSwitchGallery) findViewById(R.id.gallery);
        // The list goes both to the static slot and, serialized, to the Bundle; onCreate tries the
        // slot first.
        Global.s_transferImageInfos = m_imageInfos;
        outState.putSerializable(PARAM_IMAGE_INFOS, m_imageInfos);
        outState.putInt(PARAM_SELECTED_POSITION, gallery.getSelectedItemPosition());
        outState.putString(PARAM_IMAGE_NAME_PREFIX, m_imageNamePrefix);
        outState.putInt("entryID", m_entryID);
    }
    
    /**
     * 实现User.OnActivityListener
     */
    @Override
    public void onActivityChanged(boolean actived)
    {
        // Replays a dig click stored while the user was inactive, then clears it either way so it
        // runs at most once.
        if (actived && null != m_peddingClickView)
        {
            m_peddingClickView.performClick();
        }
        m_peddingClickView = null;
    }
    
    @Override
    public void onCommentCreated(CreateCommentParam createComment)
    {
        OneSwitchGallery gallery = (OneSwitchGallery) findViewById(R.id.gallery);
        // Only the selected image's entry is checked, so a comment on any other page does not
        // change that page's count.
        ImageInfo info = m_imageInfos.get(gallery.getSelectedItemPosition());
        // Counts only comments whose parent comment ID is -1.
        if (info.m_id == createComment.m_imageID
                && -1 == createComment.m_parentCommentID)
        {
            ++info.m_commentCount;
            updateStatusBar();
        }
    }
}
