/*
 * A RadioGroup that draws separator lines between its visible children, using the `splitor`
 * colour, after the children are drawn. In horizontal orientation, each separator is a vertical
 * line at the left edge of a child. In vertical orientation, it is a horizontal line at the
 * child's top edge. The first visible child gets no line, and children that are not VISIBLE get
 * none and do not count as first.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.ixmefen.base.R;

public class RadioListView extends RadioGroup {
	public RadioListView(Context context) {
		super(context);
	}

	public RadioListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		final int childCount = getChildCount();
		if (childCount > 0) {
			// A new Paint is made on each draw, so the colour follows the current resources.
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.splitor));
            if (getOrientation() == RadioGroup.HORIZONTAL)
            {
                // Skips the first visible child so lines fall only between items. For example,
                // with children hidden, A and B, only B gets a line at its left edge.
                boolean passedFirstVisible = false;
    			for (int i = 0; i < childCount; ++i) {
    				final View child = getChildAt(i);
    				if (false == passedFirstVisible)
    				{
    					if (View.VISIBLE == child.getVisibility())
    					{
    						passedFirstVisible = true;
    					}
    				}
    				else
        			{
    					if (View.VISIBLE == child.getVisibility())
    					{
            				int childLeft = child.getLeft();
                            // Spans the child's full height at its left edge.
                            canvas.drawLine(childLeft, child.getTop(), childLeft, child.getBottom(), paint);
    					}
        			}
    			}
            }
            else
            {
                // Same skip rule as the horizontal case. With A and B visible, the line is drawn
                // at B's top.
                boolean passedFirstVisible = false;
    			for (int i = 0; i < childCount; ++i) {
    				final View child = getChildAt(i);
    				if (false == passedFirstVisible)
    				{
    					if (View.VISIBLE == child.getVisibility())
    					{
    						passedFirstVisible = true;
    					}
    				}
    				else
        			{
    					if (View.VISIBLE == child.getVisibility())
    					{
            				int childTop = child.getTop();
            				// Spans the child's width at its top edge.
            				canvas.drawLine(child.getLeft(), childTop, child.getRight(), childTop, paint);
    					}
        			}
    			}
            }
		}
	}
}
