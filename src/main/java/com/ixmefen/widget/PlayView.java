/*
 * A RelativeLayout that loads the play links for one entry. It shows a centred loading view, runs
 * FetchPlayLinks, and then builds a panel with one PlayItemView per platform, or shows a full-size
 * retry button on failure. Each call to load and each callback replaces all children, so only the
 * latest state stays on screen. The retry button calls load again with the same entry id.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmefen.api.FetchPlayLinks;
import com.ixmefen.api.PlayLinksParam;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.R;
import com.ixmefen.structure.PlayLinksInfo;
import com.ixmefen.utility.Dimension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PlayView extends RelativeLayout
{
    /**
     * Gap under each platform item, 20 dip converted to pixels when the view is created.
     */
    public final int HOME_BUTTON_BOTTOM_MARGIN = Dimension.dip2px(20);

    /**
     * Written by load and read by the success callback when it runs, so it holds the id of the
     * most recent load call at that moment.
     */
    private int m_entryID;

    public PlayView(Context context)
    {
        super(context);
    }

    public PlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PlayView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void load(final int entryID)
    {
        // Drops whatever the previous load left, whether results or a retry button.
        removeAllViews();
        // Inflated without a parent, so the layout params are supplied on addView below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.loading, null);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(view, lp);

        PlayLinksParam param = new PlayLinksParam();
        param.m_entryID = entryID;
        m_entryID = entryID;
        FetchPlayLinks task = new FetchPlayLinks();
        task.execute(new TaskReceiverEx<Void, PlayLinksInfo>(){

            @Override
            public ActivityManager.Activity getActivity()
            {
                // The view's context must be an ActivityManager.Activity, or this cast throws.
                return (ActivityManager.Activity)getContext();
            }

            @Override
            protected void doOnSucceededNoThrow(PlayLinksInfo result)
            {
                // Replaces the loading view with the play layout, whose `play_panel` container
                // receives the items.
                removeAllViews();
                View view = LayoutInflater.from(getContext()).inflate(R.layout.play, null);
                LayoutParams lp = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(view, lp);
                ViewGroup panel = (ViewGroup)view.findViewById(R.id.play_panel);
                // Items are added in the order of the result's platform list.
                for (int i = 0; i < result.m_platforms.size(); ++i)
                {
                    PlayItemView playItemView = new PlayItemView(getContext(), m_entryID);
                    playItemView.setOrientation(LinearLayout.VERTICAL);
                    playItemView.setBackgroundResource(R.drawable.panel_bkg);
                    playItemView.SetPlatformTitle(result.m_platforms.get(i).m_title);
                    playItemView.SetLinksCount(result.m_platforms.get(i).m_count);
                    playItemView.SetPlatformSearchTitle(result.m_platforms.get(i).m_name);
                    // Only the first platform gets clicks on its home button and first-level text,
                    // each when present, before it is added to the panel.
                    if (i == 0)
                    {
                        Button button = playItemView.GetPlayHomeItem();
                        if (null != button)
                        {
                            button.performClick();
                        }
                        TextView item = playItemView.GetFirstLevelText();
                        if (null != item)
                        {
                            item.performClick();
                        }
                    }
                    LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Every item, the last included, gets the bottom gap.
                    itemLayoutParams.bottomMargin = HOME_BUTTON_BOTTOM_MARGIN;
                    panel.addView(playItemView, itemLayoutParams);
                }
            }

            @Override
            protected void doOnFailed()
            {
                removeAllViews();
                Button button = new Button(getContext());
                button.setText(R.string.load_failed_retry);
                // The dimension is read in pixels and converted to sp, the unit setTextSize uses
                // by default.
                button.setTextSize(Dimension.px2sp((int)getResources().getDimension(R.dimen.retry_button_text_size)));
                button.setGravity(Gravity.CENTER);
                XmlResourceParser xrp = getResources().getXml(R.drawable.button_text_color);
                try
                {
                    // If parsing the colour list fails, the error is printed and the button keeps
                    // its default text colour.
                    ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
                    button.setTextColor(csl);
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // The parser is closed whether or not parsing succeeded.
                xrp.close();
                button.setSingleLine();
                button.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), null));
                button.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View v)
                    {
                        // Retries with the entry id captured by this call. This restarts the
                        // loading view and the fetch.
                        load(entryID);
                    }

                });
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(button, lp);
            }
        }, param);
    }
}
