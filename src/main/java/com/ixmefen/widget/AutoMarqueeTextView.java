/*
 * A TextView that keeps its marquee scrolling by always reporting itself focused and passing only
 * focus gains, view or window, to the superclass. A loss of focus is dropped, so the superclass
 * never handles a focused=false change.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoMarqueeTextView extends TextView {

	public AutoMarqueeTextView(Context context) {
		super(context);
	}

	public AutoMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) { 
        // Focus loss is ignored here, so the superclass keeps the state it set when focus was last
        // gained.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }	
    
    public void onWindowFocusChanged(boolean focused) { 
        if(focused)
            super.onWindowFocusChanged(focused); 
    }   
    
    /* Always report focus so the marquee keeps scrolling */
    public boolean isFocused() { 
        return true; 
    }
}
