/*
 * Draws a 0 to 10 rating as a partly revealed image. The background, or opaque black when there is
 * none, is drawn first; then the image drawable, scaled to the whole view, is clipped to rating/10
 * of the clip width. setRating accepts only in-range values and triggers a redraw only when the
 * value changes.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StarRatingView extends ImageView {
    
    private static float MIN_RATING = 0.0f;
    private static float MAX_RATING = 10.0f;
    
    private float m_rating = MIN_RATING;
    
    public StarRatingView(Context context) {
        super(context);
    }
    

    public StarRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarRatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public final float getRating() {
    	return m_rating;
    }
    
    public boolean setRating(float rating) {
    	boolean ret = false;
    	// Float.compare ranks NaN above every value and -0.0 below 0.0, so both are rejected,
    	// while the two bounds themselves are accepted.
    	if ( Float.compare(MIN_RATING, rating) <= 0
    			&& Float.compare(MAX_RATING, rating) >= 0 ) {
			float oldRating = m_rating;
			m_rating = rating;
			// Returns true only when the stored value changed; repeating the current value skips
			// invalidate().
			if ( Float.compare(oldRating, m_rating) != 0 ) {
				invalidate();
				ret = true;
			}
    	}
    	return ret;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	Drawable bkg = getBackground();
        if (bkg != null) {
            bkg.draw(canvas);
        }
        else {
            canvas.drawARGB(255, 0, 0, 0);
        }
        
        Drawable foreground = getDrawable();
        if (foreground != null) {
        	Rect bounds = canvas.getClipBounds();
            if (bounds.isEmpty()) {
                bounds.right = canvas.getWidth();
                bounds.bottom = canvas.getHeight();
            }
            foreground.setBounds(new Rect(0, 0, getWidth(), getHeight()));
            // clip the foreground to the rated fraction of the width
            bounds.right = (int)(bounds.left + bounds.width() * (m_rating*0.1f));
            canvas.clipRect(bounds);
            foreground.draw(canvas);
        }
        else {
        	canvas.drawARGB(255, 255, 255, 255);
        }
    }
}
