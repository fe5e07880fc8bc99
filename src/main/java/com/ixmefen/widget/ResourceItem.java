/*
 * A ButtonRelativeLayout that inflates `resource_item` as its content and then adds an image with
 * id `play_label`. The image is pinned to the right edge and starts GONE.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixmefen.base.R;

public class ResourceItem extends ButtonRelativeLayout
{
    public ResourceItem(Context context)
    {
        super(context);
        // Inflated with no parent and not attached, then added with default layout params.
        addView(LayoutInflater.from(context).inflate(R.layout.resource_item, null, false));
        init(context);
    }

    public ResourceItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        addView(LayoutInflater.from(context).inflate(R.layout.resource_item, null, false));
        init(context);
    }
    
    /**
     * Runs after the content is added, so the label is the later child and draws above the content
     * where they overlap.
     */
    void init(Context context)
    {
        ImageView playLabel = new ImageView(context);
        playLabel.setAdjustViewBounds(true);
        playLabel.setImageResource(R.drawable.play_label);
        playLabel.setId(R.id.play_label);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(playLabel, lp);
        // Hidden after being added. Showing it needs an explicit visibility change on
        // `play_label`.
        playLabel.setVisibility(View.GONE);
    }
}
