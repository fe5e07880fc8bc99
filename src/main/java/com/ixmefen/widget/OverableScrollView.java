/*
 * A vertical scroll view that works with an enclosing VerticalOverView, found by id `over_view`.
 * It hands a drag over at the top and bottom and turns fling overshoot into head or tail sizes.
 * Touch handling follows the horizontal variant but tracks only Y. A finished fling hides a head
 * or tail that is still showing. It also holds an optional interrupt view: while one is set, every
 * dispatched touch event goes to that view instead. The nested OverableHorizontalScrollView sets
 * it during a sideways drag and clears it on up. The Child interface lets the first child learn
 * its visible range on each scroll or resize.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.ixmefen.base.R;

public class OverableScrollView extends ScrollView
{
    /**
     * Implemented by content that wants to know which part of it is visible. This class passes
     * scroll Y and view height, while the horizontal variant passes scroll X and width through the
     * same parameters.
     */
    public static interface Child
    {
        void onVisibleRectChanged(int top, int height);
    }
    /**
     * Drives only this class's fling. Down events abort it.
     */
    private Scroller m_scroller;
    /**
     * Last Y of the drag, or INVALID_SCROLL_Y while no drag is tracked.
     */
    private float m_prevScrollY;
    private static final float INVALID_SCROLL_Y = -1.0f;
    /**
     * When non-null, it receives every touch event dispatched to this view.
     */
    private View m_interruptView;
    public OverableScrollView(Context context)
    {
        super(context);
        m_prevScrollY = INVALID_SCROLL_Y;
        m_scroller = new Scroller(context);
    }

    public OverableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_prevScrollY = INVALID_SCROLL_Y;
        m_scroller = new Scroller(context);
    }

    public OverableScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        m_prevScrollY = INVALID_SCROLL_Y;
        m_scroller = new Scroller(context);
    }

    /**
     * Passing null restores normal dispatch to this view.
     */
    public void setInterruptView(View view)
    {
    	m_interruptView = view;
    }

    /**
     * Same ancestor walk as the horizontal variant, with the `over_view` id and VerticalOverView.
     * It returns null when an ancestor is not a View or the id has another type.
     */
    public VerticalOverView findOverView()
    {
        View parent = this;
        VerticalOverView overView = null;
        while (null == overView && null != parent)
        {
            try
            {
                parent = (View) parent.getParent();
                if (null != parent)
                {
                    overView = (VerticalOverView) parent.findViewById(R.id.over_view);
                }
            }
            catch (ClassCastException e)
            {
                overView = null;
                break;
            }
        }
        return overView;
    }

    /**
     * Forwarding skips this view's intercept and touch handling, so vertical scrolling cannot take
     * over a sideways drag that is under way.
     */
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (null != m_interruptView)
        {
            return m_interruptView.dispatchTouchEvent(ev);
        }
        else
        {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * The first child learns scroll Y and height only when it implements Child. Other types are
     * ignored via the swallowed ClassCastException.
     */
    public void updateChild()
    {
        try
        {
            Child child = (Child) getChildAt(0);
            if (child != null)
            {
                child.onVisibleRectChanged(getScrollY(), getHeight());
            }
        }
        catch (ClassCastException e)
        {

        }
    }

    public void scrollTo(int x, int y)
    {
        VerticalOverView overView = findOverView();
        if (null != overView)
        {
            // At the top with the head showing, any downward scroll is ignored so the head stays
            // in control.
            if (getScrollY() == 0 && y > 0 && overView.headViewIsDisplaying())
            {
                return;
            }
            // For example, a child 1500 px tall in an 800 px view with no padding gives 700.
            int maxScrollY = getChildAt(0).getMeasuredHeight() - (getHeight() - getPaddingTop() - getPaddingBottom());
            // At the bottom with the tail showing, any upward scroll is ignored.
            if (maxScrollY == getScrollY() && y < maxScrollY && overView.tailViewIsDisplaying())
            {
                return;
            }
        }
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Masking drops the pointer-index bits before comparing actions.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Aborting lets the pending fling runnable end on its next run, where it hides any
                // head or tail.
                if (false == m_scroller.isFinished())
                {
                	m_scroller.abortAnimation();
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean rtn = false;

        VerticalOverView parent = findOverView();
        if (null != parent)
        {
            // In interrupt mode, the over view takes the event and super does not scroll.
            if (parent.isInterrupt())
            {
            	return parent.onTouchEvent(event);
            }
            else
            {
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        View view = getChildAt(0);
                        int measureHeight = view.getMeasuredHeight();
                    	// Compares against the full height, padding included, unlike scrollTo and
                    	// fling.
                    	if (measureHeight <= getHeight())
                    	{
                    		parent.setInterrupt(true);
                    		m_prevScrollY = INVALID_SCROLL_Y;
                    	}
	                	else
	                	{
	                        // A head or tail already out keeps the gesture with the over view.
	                        if (parent.headViewIsDisplaying() || parent.tailViewIsDisplaying())
	                        {
	                    		parent.setInterrupt(true);
	                    		m_prevScrollY = INVALID_SCROLL_Y;
	                        }
		                	else
		                	{
		                        // Start Y is kept only when this view will scroll the gesture
		                        // itself.
		                        m_prevScrollY = event.getY();
		                	}
	                	}
                        if (false == m_scroller.isFinished())
                        {
                        	m_scroller.abortAnimation();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only Y is reset. The interrupt view is cleared by the horizontal view on
                        // its own up.
                        m_prevScrollY = INVALID_SCROLL_Y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        View child = getChildAt(0);
                        // The content fits, so the gesture is handed over. The break still lets
                        // super see the move.
                        if (child.getMeasuredHeight() <= getHeight())
                        {
                            parent.setInterrupt(true);
                            m_prevScrollY = INVALID_SCROLL_Y;
                            break;
                        }
                    	if (INVALID_SCROLL_Y == m_prevScrollY)
                    	{
                    		// The first tracked move only seeds Y. The direction is judged from
                    		// the next move.
                    		m_prevScrollY = event.getY();
                            if (false == m_scroller.isFinished())
                            {
                            	m_scroller.abortAnimation();
                            }
                    	}
                    	else
                    	{
                            // Y growing means the finger moves down, which pulls in content from
                            // above.
                            if (Float.compare(event.getY(), m_prevScrollY) > 0)
                            {
                                // At the top, a downward pull goes to the over view as a head
                                // drag. Returning false skips super.
                                if (getScrollY() == 0)
                                {
                                    parent.setInterrupt(true);
                                    m_prevScrollY = INVALID_SCROLL_Y;
                                    return rtn;
                                }
                                // A tail showing while the user drags down snaps the content to
                                // its bottom, measured inside the padding, before handing over.
                                if (parent.tailViewIsDisplaying())
                                {
                                    parent.setInterrupt(true);
                                    m_prevScrollY = INVALID_SCROLL_Y;
                                    scrollTo(0, child.getMeasuredHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
                                    return rtn;
                                }
                            }
                            else if (Float.compare(event.getY(), m_prevScrollY) < 0)
                            {
                                // A finger moving up at the bottom hands the gesture to the over
                                // view for the tail. The bottom is measured inside the padding, as
                                // in fling.
                                if (child.getMeasuredHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()) == getScrollY())
                                {
                                    parent.setInterrupt(true);
                                    m_prevScrollY = INVALID_SCROLL_Y;
                                    return rtn;
                                }
                                // A head showing while the user drags up snaps the content to the
                                // top and hands over.
                                if (parent.headViewIsDisplaying())
                                {
                                    parent.setInterrupt(true);
                                    m_prevScrollY = INVALID_SCROLL_Y;
                                    scrollTo(0, 0);
                                    return rtn;
                                }
                            }
                        	// Y advances only when the gesture stays with this view.
                        	m_prevScrollY = event.getY();
                    	}
                        break;
                    default:
                        break;
                }
            }
        }
        // Unless an early return handed the gesture over, the built-in scroll handling still runs.
        rtn = super.onTouchEvent(event);
        return rtn;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Keeps the child's visible range current for every scroll, fling steps included.
        updateChild();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height change alters the visible range even without a scroll.
        updateChild();
    }

    @Override
    public void fling(int velocityY)
    {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        // Viewport height inside the padding.
        int height = getHeight() - getPaddingBottom() - getPaddingTop();
        int bottom = getChildAt(0).getHeight();
        // Clamped at 0 so short content has no scroll range.
        final int maxHeight = Math.max(0, bottom - height);
        // The overshoot allowed is half the viewport. An 800 px viewport gives 400, so the range
        // is -400 to maxHeight + 400.
        final int borderHeight = height / 2;
        // Horizontal velocity and bounds are 0, so only Y moves.
        m_scroller.fling(scrollX, scrollY, 0, velocityY, 0, 0, -borderHeight, maxHeight + borderHeight);
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Reposts itself each step until the scroller finishes or a down event aborts it.
                if (m_scroller.computeScrollOffset())
                {
                    int currY = m_scroller.getCurrY();
                    if (currY < 0)
                    {
                        // Above the top, content is pinned at 0 and the head grows by a fifth of
                        // the overshoot. For example, currY -100 gives 20.
                        scrollTo(m_scroller.getCurrX(), 0);
                        VerticalOverView parent = findOverView();
                        if (null != parent)
                        {
                            parent.setInterrupt(true);
                            parent.setHeadSize(-currY / 5);
                        }
                    }
                    else if (maxHeight < currY)
                    {
                        // Below the bottom, content is pinned at maxHeight. For example, maxHeight
                        // 700 and currY 850 give a tail of 30.
                        scrollTo(m_scroller.getCurrX(), maxHeight);
                        VerticalOverView parent = findOverView();
                        if (null != parent)
                        {
                            parent.setInterrupt(true);
                            parent.setTailSize((currY - maxHeight) / 5);
                        }
                    }
                    else
                    {
                        scrollTo(m_scroller.getCurrX(), m_scroller.getCurrY());
                    }
                    // Schedules the next step on the UI thread.
                    post(this);
                }
                else
                {
                    VerticalOverView parent = findOverView();
                    if (null != parent)
                    {
	                    // At the end, the head is hidden if it shows. Otherwise the tail is
	                    // hidden. The two are never both hidden in one pass.
	                    if (parent.headViewIsDisplaying())
	                    {
	                    	parent.hideHead();
	                    } 
	                    else if (parent.tailViewIsDisplaying())
	                    {
	                    	parent.hideTail();
	                    }
                    }
                }
            }
        };

        // Posted so fling returns before the first step runs.
        post(runnable);
    }

    /**
     * Only delegates. The custom fling moves through posted runnables instead.
     */
    public void computeScroll()
    {
        super.computeScroll();
    }
}
