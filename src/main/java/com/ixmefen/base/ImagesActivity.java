/*
 * Hosts an ImagesView that loads the images of one entry, placing it inside the page's
 * VerticalOverView. The entry ID and file name prefix come from saved state or intent extras and
 * are saved again for recreation.
 */
package com.ixmefen.base;

import android.os.Bundle;
import android.view.ViewGroup;

import com.ixmefen.widget.ImagesView;
import com.ixmefen.widget.VerticalOverView;

public class ImagesActivity extends CaptionActivity {
    // 图片VIEW，VIEW的生命周期集合了图片列表的生命周期
    private ImagesView m_imagesView;

    // 数据属性
    // 当前词条ID
    private int m_entryID;
    // 图片文件名前缀
    private String m_imageNamePrefix;

    @Override
    public int getLayoutResourceID() {
        return R.layout.images_page;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_imagesView = new ImagesView(this);
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            m_entryID = bundle.getInt("entryID");
            m_imageNamePrefix = bundle.getString("imageNamePrefix");
            m_imagesView.setImageNamePrefix(m_imageNamePrefix);
        }

        try {
            ViewGroup rootView = (ViewGroup) getRootView();
            if (null != rootView) {
                VerticalOverView overView = (VerticalOverView) rootView
                        .findViewById(R.id.over_view);
                // The view goes in as the first child of the over view's second child, filling it;
                // a ClassCastException from this layout skips the insert, but the view still
                // loads.
                ViewGroup viewGroup = (ViewGroup) overView.getChildAt(1);
                viewGroup.addView(m_imagesView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
        } catch (ClassCastException e) {
        }
        // Without a bundle the entry ID is still 0, and load is called with it.
        m_imagesView.load(m_entryID);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("entryID", m_entryID);
        outState.putString("imageNamePrefix", m_imageNamePrefix);
    }
}
