/*
 * Maps OverView's axis-neutral logic onto the X axis. Each override gives the horizontal form of a
 * position, size, scroll offset or layout width. The touch interceptor sets OverView's interrupt
 * flag when a horizontal drag runs past an end of the scroll view.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixmefen.base.R;

/**
 * Horizontal twin of VerticalOverView: child 0 is the head (left), the last child the tail
 * (right), and the scroll view is the descendant with id horizontal_over_scroll.
 */
public class HorizontalOverView extends OverView {

	public HorizontalOverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalOverView(Context context) {
		super(context);
	}

	@Override
	protected float getEventPos(MotionEvent event) {
		return event.getX();
	}

	@Override
	protected int getViewSize(View view) {
		return view.getWidth();
	}

	@Override
	protected int getViewMeasuredSize(View view) {
		return view.getMeasuredWidth();
	}

	@Override
	protected LinearLayout.LayoutParams createDisplayViewLayoutParams() {
		// A display view starts zero pixels wide and fills the height.
		return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void setDisplayViewLayoutSize(ViewGroup.LayoutParams lp, int size) {
		lp.width = size;
	}

	@Override
	protected int getDisplayViewLayoutSize(ViewGroup.LayoutParams lp) {
		return lp.width;
	}

	@Override
	protected int getViewScrollPos(View view) {
		return view.getScrollX();
	}

	@Override
	protected void scrollViewTo(View view, int offset) {
		view.scrollTo(offset, 0);
	}

	@Override
	protected View getScrollView() {
		return findViewById(R.id.horizontal_over_scroll);
	}

	/**
	 * X where the current gesture started. -1 means no test is pending: before any ACTION_DOWN,
	 * after ACTION_UP, or once the interrupt has been set.
	 */
	private float m_testStartPos = -1;
	/**
	 * As in VerticalOverView, along X: past the touch slop, a pull right while the scroll view is
	 * at its left end, or a push left while it is at its right end, sets interrupt once per
	 * gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			m_testStartPos = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if(isInterrupt())
				break;

			if(-1 == m_testStartPos)
				break;

			// m_touchSlop comes from OverView. Float.compare > 0 means strictly greater, so a move
			// of exactly the slop does not count; with the content at scroll 0, the drag pulls
			// past the left end.
			if(Float.compare(ev.getX() - m_testStartPos, m_touchSlop) > 0) {
				// test if target view at its left end
				View scrollView = getScrollView();
				if(null != scrollView && 0 == scrollView.getScrollX()) {
					m_testStartPos = -1;
					setInterrupt(true);
				}
				break;
			}

			if(Float.compare(m_testStartPos - ev.getX(), m_touchSlop) > 0) {
				// test if target view at its right end
				ViewGroup viewGroup = (ViewGroup) getScrollView();
				if(null == viewGroup)
					break;
				// The scroll view's first child is taken as its content, and its measured width
				// sets the scroll range.
				View scrollContent = viewGroup.getChildAt(0);
				if(null == scrollContent)
					break;
				// The right end is reached when scrollX has reached content width minus viewport
				// width: content 500, viewport 300 and scrollX 200 give 200 <= 200.
				if(scrollContent.getMeasuredWidth() - viewGroup.getWidth() <= viewGroup.getScrollX()) {
					m_testStartPos = -1;
					setInterrupt(true);
				}
				break;
			}
			break;

		case MotionEvent.ACTION_UP:
			m_testStartPos = -1;
			break;
		}

		// The parent's decision is always returned; this method only sets the flag.
		return super.onInterceptTouchEvent(ev);
	}
}
