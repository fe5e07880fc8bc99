/*
 * A Gallery that moves by at most one item per fling: touch tracking exposes whether a finger is
 * down, and each fling becomes a single left or right key step instead of momentum scrolling.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.ixmefen.utility.Dimension;

/**
 * 左右切页的时候只切一页
 */
public class OneSwitchGallery extends Gallery 
{
	/**
	 * 20 dp in pixels, compared directly with the fling velocity; slower flings change no item.
	 */
	private final float FLING_THRESHOLD = Dimension.dip2px(20.0F);
	public OneSwitchGallery(Context context) 
	{
		super(context);
	}

	public OneSwitchGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public OneSwitchGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	private boolean draging = false;
	
	public boolean isDraging() {
		return draging;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
            	// true from a finger going down until it is lifted or the gesture is cancelled.
            	draging = true;
            	break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
            	draging = false;
            	break;
            }
        }
        
        return super.onTouchEvent(event);
	}
	
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		// A rightward fling (positive velocity) selects the previous item, a leftward one the
		// next.
		if (Float.compare(velocityX , FLING_THRESHOLD) > 0)
		{
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		}
		else if (Float.compare(velocityX , -FLING_THRESHOLD) < 0)
		{
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		
		// Zero velocity lets the Gallery finish the fling without momentum of its own.
		super.onFling(e1, e2, 0, 0);
		return true;
	}
}
