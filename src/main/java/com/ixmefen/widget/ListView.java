/*
 * Extends the recycling layout with divider lines between shown items and a callback when
 * scrolling nears the end of the data. Dividers are drawn after the children in dispatchDraw, and
 * the callback is decided only after the parent class has updated the visible range.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixmefen.base.R;

public class ListView extends ListLikeLinearLayout {
	public interface OnScrollToLastListener {
		public void onScrollToLast();
	}
	/**
	 * Last visible position from the previous call, so the listener fires only when the range
	 * grows.
	 */
	private int m_prevLastVisiblePosition = -1;
	private ListView.OnScrollToLastListener m_onScrollToLastListener;

	public ListView(Context context) {
		super(context);
	}
	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnScrollToLastListener(ListView.OnScrollToLastListener listener) {
		m_onScrollToLastListener = listener;
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		int count = getChildCount();
		
		if (count > 0) {
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.splitor));
			if (getOrientation() == HORIZONTAL) {
				View child;
				boolean hasBeenDraw = false;
				// A line goes at the left edge of each visible child after the first visible one,
				// so none appears before the first item or after the last.
				for (int i = 0; i < count; i++) {
					child = getChildAt(i);
					if (!hasBeenDraw) {
						if (child.getVisibility() == VISIBLE) {
							hasBeenDraw = true;
						}
					} else {
						if (child.getVisibility() == VISIBLE) {
							int x = child.getLeft();
							canvas.drawLine(x, child.getTop(), x, child.getBottom(), paint); 
						}
					}
				}
			} else {
				View child;
				boolean hasBeenDraw = false;
				// Same rule as horizontal, with lines along each later visible child's top edge.
				for (int i = 0; i < count; i++) {
					child = getChildAt(i);
					if (!hasBeenDraw) {
						if (child.getVisibility() == VISIBLE) {
							hasBeenDraw = true;
						}
					} else {
						if (child.getVisibility() == VISIBLE) {
							int y = child.getTop();
							canvas.drawLine(child.getLeft(), y, child.getRight(), y, paint);
						}
					}
				}
			}
		}
	}
	@Override
	public void onVisibleRectChanged(int pos, int length) {
		super.onVisibleRectChanged(pos, length);
		if (m_onScrollToLastListener != null) {
			if (m_prevLastVisiblePosition < getLastVisiblePosition()) {
				Adapter adapter = getAdapter();
				if (adapter != null) {
					// Fires within the final two items; e.g. with 20 items, a last position of 18
					// or 19 triggers it.
					if (getLastVisiblePosition() >= adapter.getCount() - 2) {
						m_onScrollToLastListener.onScrollToLast();
					}
				}
			}
		}
		// Updated on every call, so the callback repeats only after the range grows again.
		m_prevLastVisiblePosition = getLastVisiblePosition();
	}

}
