/*
 * Base activity that ensures a caption bar with left, center and right views; if the layout has no
 * view with the caption id, one is inflated and appended to the root view. The back label and
 * title come from saved state or, on first start, from the intent extras under PARAM_BACK_TEXT and
 * PARAM_TITLE_TEXT. onSaveInstanceState stores them again so they survive recreation. Through
 * ActivityManager, the left view goes to the previous activity and the right view to the home
 * activity, and subclasses can override the create and lookup methods to supply their own caption
 * layout.
 */
package com.ixmefen.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixmefen.app.ActivityManager;

public class CaptionActivity extends ActivityManager.Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        View captionView = this.getCaptionView();
        if (captionView == null)
        {
            try
            {
                // A root that is not a ViewGroup throws ClassCastException, which is swallowed,
                // and the activity then has no caption.
                ViewGroup rootView = (ViewGroup)getRootView();
                if (rootView != null)
                {
                    captionView = createCaptionView();
                    if (captionView != null)
                    {
                        // Setting the id lets getCaptionView find the added view later, which
                        // initCaptionLeft and initCaptionRight depend on.
                        captionView.setId(R.id.caption);
                        rootView.addView(captionView);
                    }
                }
            }
            catch (ClassCastException e)
            {
            }
        }
        
        if (captionView != null)
        {
            // Saved state takes precedence over intent extras, so texts restored after recreation
            // replace the launch values; with neither present, even the default back text is not
            // applied.
            Bundle state = savedInstanceState;
            if (state == null)
                state = getIntent().getExtras();
            if (state != null)
            {
                String backText = state.getString(PARAM_BACK_TEXT);
                // A missing or empty back text falls back to the back string resource. A title is
                // applied only when present, so an empty string clears it while a missing one
                // keeps the layout's text.
                if (backText == null || backText.length() == 0)
                    backText = getResources().getString(R.string.back);
                try
                {
                    Button leftView = (Button)getCaptionLeftView(captionView);
                    if (leftView != null)
                        leftView.setText(backText);
                }
                catch (ClassCastException e)
                {
                }
                String titleText = state.getString(PARAM_TITLE_TEXT);
                if (titleText != null)
                {
                    try
                    {
                        TextView centerView = (TextView)getCaptionCenterView(captionView);
                        if (centerView != null)
                            centerView.setText(titleText);
                    }
                    catch (ClassCastException e)
                    {
                    }
                }
            }
            initCaptionLeft();
            initCaptionRight();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        View captionView = getCaptionView();
        if (captionView == null)
            return;
        try
        {
            // Both casts share one try block, so a left view that is not a Button also skips
            // saving the title.
            Button leftView = (Button)getCaptionLeftView(captionView);
            if (leftView != null)
                outState.putString(PARAM_BACK_TEXT, leftView.getText().toString());
            TextView centerView = (TextView)getCaptionCenterView(captionView);
            if (centerView != null)
                outState.putString(PARAM_TITLE_TEXT, centerView.getText().toString());
        }
        catch (ClassCastException e)
        {
        }
    }
    
    public View createCaptionView()
    {
        return getLayoutInflater().inflate(R.layout.caption, null);
    }
    
    public View getCaptionView()
    {
        return findViewById(R.id.caption);
    }
    
    public View getCaptionLeftView(View caption)
    {
        return caption.findViewById(R.id.left);
    }
    
    public View getCaptionCenterView(View caption)
    {
        return caption.findViewById(R.id.center);
    }
    
    public View getCaptionRightView(View caption)
    {
        return caption.findViewById(R.id.right);
    }
    
    protected void initCaptionLeft()
    {
        View leftView = getCaptionLeftView(getCaptionView());
        if (leftView != null)
        {
            leftView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ActivityManager.getInstance().toPrevActivity(CaptionActivity.this);
                }
            });
        }
    }
    
    protected void initCaptionRight()
    {
        View rightView = getCaptionRightView(getCaptionView());
        if (rightView != null)
        {
            rightView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ActivityManager.getInstance().toHomeActivity(CaptionActivity.this);
                }
            });
        }
    }
    
    public String getCaptionTitle()
    {
        try
        {
            View captionView = getCaptionView();
            // Returns null when there is no caption, no center view, or a center view that is not
            // a TextView.
            TextView centerView = captionView == null ? null : (TextView)getCaptionCenterView(captionView);
            if (centerView != null)
                return centerView.getText().toString();
        }
        catch (ClassCastException e)
        {
        }
        return null;
    }
    
    public static final String PARAM_BACK_TEXT = "backText";
    public static final String PARAM_TITLE_TEXT = "titleText";
}
