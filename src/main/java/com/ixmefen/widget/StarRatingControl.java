/*
 * Turns the star view into an input: a press or drag maps the touch's horizontal position to one
 * of five even steps of the 0 to 10 scale and passes it to setRating. setRating then reports the
 * stored rating to the single optional listener, and touch actions other than down and move go to
 * the superclass.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class StarRatingControl extends StarRatingView {
	
	public StarRatingControl(Context context) {
        super(context);
    }
	
	public StarRatingControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarRatingControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public static interface OnRatingChangedListener {
		public void onRatingChanged(float newRating);
	}
	
	
	private OnRatingChangedListener m_listener = null;
	public void setRatingChangedListener( OnRatingChangedListener listener ) {
		m_listener = listener;
	}
	
	@Override
	public boolean setRating(float rating) {
		boolean ret = super.setRating(rating);
		if ( null != m_listener ) {
			m_listener.onRatingChanged(getRating());
		}
		return ret;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	// Down and move return true. Consuming the down event is what makes the view receive the
    	// move events that follow.
    	boolean ret = true;
    	int width = getWidth();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
            	// map the touch position to one of five star steps
            	float rawRating = 0.0f;
                // Example: width 500 and x 230 give 0.46, so the rating is 6.0. An x at or left of
                // the left edge leaves 0.0, and an x past the right edge gives 10.0.
                if (e.getX() / width > 0.0f
                		&& e.getX() / width <= 0.2f) {
					rawRating = 2.0f;
				}
                else if (e.getX() / width > 0.2f
                		&& e.getX() / width <= 0.4f) {
					rawRating = 4.0f;
				}
                else if (e.getX() / width > 0.4f
                		&& e.getX() / width <= 0.6f) {
					rawRating = 6.0f;
				}
                else if (e.getX() / width > 0.6f
                		&& e.getX() / width <= 0.8f) {
					rawRating = 8.0f;
				}
                else if (e.getX() / width > 0.8f ) {
					rawRating = 10.0f;
				}
                setRating(rawRating);
            }
            break;

            default:
            	ret = super.onTouchEvent(e);
        }
        return ret;
    }
}
