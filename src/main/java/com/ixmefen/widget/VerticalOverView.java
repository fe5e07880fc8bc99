/*
 * Binds OverView's size, position and scroll hooks to the vertical axis, using Y coordinates,
 * heights and scrollY. It also watches vertical drags before child views get them. It calls
 * setInterrupt(true) when the user drags down past the touch slop while the scroll view is at its
 * top. It does the same on an upward drag while the scroll view's content is scrolled to its end.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixmefen.base.R;

public class VerticalOverView extends OverView {

	public VerticalOverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalOverView(Context context) {
		super(context);
	}

	@Override
	protected float getEventPos(MotionEvent event) {
		return event.getY();
	}

	@Override
	protected int getViewSize(View view) {
		return view.getHeight();
	}

	@Override
	protected int getViewMeasuredSize(View view) {
		return view.getMeasuredHeight();
	}

	@Override
	protected LinearLayout.LayoutParams createDisplayViewLayoutParams() {
		// The display view takes full width and starts at zero height, and
		// setDisplayViewLayoutSize later changes only the height.
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
	}

	@Override
	protected void setDisplayViewLayoutSize(ViewGroup.LayoutParams lp, int size) {
		lp.height = size;
	}

	@Override
	protected int getDisplayViewLayoutSize(ViewGroup.LayoutParams lp) {
		return lp.height;
	}

	@Override
	protected int getViewScrollPos(View view) {
		return view.getScrollY();
	}

	@Override
	protected void scrollViewTo(View view, int offset) {
		view.scrollTo(0, offset);
	}

	@Override
	protected View getScrollView() {
		return findViewById(R.id.over_scroll);
	}
	
	/**
	 * -1 means no gesture is being tested. It is reset after taking over a gesture and on
	 * ACTION_UP, so one gesture sets the interrupt at most once.
	 */
	private float m_testStartPos = -1;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			m_testStartPos = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if(isInterrupt())
				break;
			
			if(-1 == m_testStartPos)
				break;
			
			// A downward drag: with a slop of 16, a press at y=100 moving to y=130 gives 30 > 16.
			// It is taken over only if the scroll view is at scrollY 0.
			if(Float.compare(ev.getY() - m_testStartPos, m_touchSlop) > 0) {
				// test if target view on top
				View scrollView = getScrollView();
				if(null != scrollView && 0 == scrollView.getScrollY()) {
					m_testStartPos = -1;
					setInterrupt(true);
				}
				break;
			}
			
			// An upward drag: with content 800 tall in a 500 tall view, scrollY 300 gives 800 -
			// 500 = 300 <= 300. That counts as being at the bottom, so the gesture is taken over.
			if(Float.compare(m_testStartPos - ev.getY(), m_touchSlop) > 0) {
				// test if target view bottom
				ViewGroup viewGroup = (ViewGroup) getScrollView();
				if(null == viewGroup)
					break;
				View scrollContent = viewGroup.getChildAt(0);
				if(null == scrollContent)
					break;
				if(scrollContent.getMeasuredHeight() - viewGroup.getHeight() <= viewGroup.getScrollY()) {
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
		
		// The return value always comes from OverView, and the tests above only change its state
		// through setInterrupt.
		return super.onInterceptTouchEvent(ev);
	}
}
