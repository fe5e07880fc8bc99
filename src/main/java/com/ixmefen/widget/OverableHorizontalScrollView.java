/*
 * A horizontal scroll view that works with an enclosing HorizontalOverView, handing a drag over to
 * it at the left and right edges and turning fling overshoot into head or tail sizes. Each touch
 * event first looks up the over view. While the over view is in interrupt mode, events go straight
 * to it. Otherwise, down and move events track the previous coordinates and switch interrupt mode
 * on when the content fits, when an edge is pulled outward, or when a head or tail already shows.
 * During a mostly sideways drag, it registers itself with the vertical OverableScrollView found by
 * id `over_scroll` and clears that registration on up. Fling runs its own Scroller through
 * self-reposting runnables and asks the over view to restore once the fling ends.
 */
package com.ixmefen.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import com.ixmefen.base.R;

public class OverableHorizontalScrollView extends HorizontalScrollView
{
    /**
     * Drives only this class's fling; down events abort it so a touch stops content that is still
     * gliding.
     */
    private Scroller m_scroller;

    /**
     * Last X of the drag, or INVALID_SCROLL_X when no horizontal drag is tracked (before the first
     * move, after up, or after the gesture is handed to the over view).
     */
    private float m_prevScrollX;
    private float m_prevScrollY;
    /**
     * Sentinels compared with == against the stored coordinates to mean "not tracking".
     */
    private static final float INVALID_SCROLL_X = -1.0f;
    private static final float INVALID_SCROLL_Y = -1.0f;

    public OverableHorizontalScrollView(Context context)
    {
        super(context);
        m_prevScrollX = INVALID_SCROLL_X;
        m_prevScrollY = INVALID_SCROLL_Y;
        m_scroller = new Scroller(context);
    }

    public OverableHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_prevScrollX = INVALID_SCROLL_X;
        m_prevScrollY = INVALID_SCROLL_Y;
        m_scroller = new Scroller(context);
    }

    public OverableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        m_prevScrollX = INVALID_SCROLL_X;
        m_prevScrollY = INVALID_SCROLL_Y;
        m_scroller = new Scroller(context);
    }

    /**
     * Reports the visible horizontal range (scroll offset as the first argument, view width as the
     * second) to the first child when it implements OverableScrollView.Child. Any other child type
     * throws ClassCastException, which is swallowed, so that child is simply not told. With no
     * child, getChildAt gives null, the cast passes, and the null check skips the call.
     */
    public void updateChild()
    {
        try
        {
            OverableScrollView.Child child = (OverableScrollView.Child) getChildAt(0);
            if (child != null)
            {
                child.onVisibleRectChanged(getScrollX(), getWidth());
            }
        }
        catch (ClassCastException e)
        {

        }
    }

    /**
     * Walks up the ancestors and searches each one's subtree for the `horizontal_over_view` id, so
     * the over view may be a sibling or cousin rather than a direct parent. The search returns the
     * first match. It returns null at the top of the hierarchy, when an ancestor is not a View, or
     * when the id belongs to a view of another type, because the cast throws in those cases.
     */
    public HorizontalOverView findOverView()
    {
        View parent = this;
        HorizontalOverView overView = null;
        while (null == overView && null != parent)
        {
            try
            {
                parent = (View) parent.getParent();
                if (null != parent)
                {
                    overView = (HorizontalOverView) parent.findViewById(R.id.horizontal_over_view);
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
     * Blocks scrolls that would pull content back while a head or tail is out, so the over view
     * keeps control of that edge.
     */
    public void scrollTo(int x, int y)
    {
        HorizontalOverView overView = findOverView();
        if (null != overView)
        {
            // At the left edge with the head showing, any move to a positive x is ignored. A
            // scroll to 0 still passes.
            if (getScrollX() == 0 && x > 0 && overView.headViewIsDisplaying())
            {
                return;
            }
            // Right-edge offset without padding. For example, a child 1200 px wide in a 480 px
            // view gives 720.
            int maxScrollX = getChildAt(0).getMeasuredWidth() - getWidth();
            if (maxScrollX == getScrollX()
                    && x < maxScrollX && overView.tailViewIsDisplaying())
            {
                return;
            }
        }
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Masking drops the pointer-index bits so secondary-pointer actions compare against the
        // base constants.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // After abortAnimation, the pending fling runnable sees computeScrollOffset return
                // false on its next run and takes its restore branch.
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

        // Looked up on every event, so a change in the view tree is picked up mid-gesture.
        HorizontalOverView parent = findOverView();
        if (null != parent)
        {
            // Once interrupt mode is set, the rest of the gesture bypasses this view, and super
            // never scrolls it.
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
                    	// Start Y is recorded in every case so the first move has a vertical
                    	// baseline.
                    	m_prevScrollY = event.getY();
                    	View view = getChildAt(0);
                    	int measureWidth = view.getMeasuredWidth();
                    	// The content fits, so there is nothing to scroll. The over view takes the
                    	// whole gesture.
                    	if (measureWidth <= getWidth())
                    	{
                    		parent.setInterrupt(true);
                    		m_prevScrollX = INVALID_SCROLL_X;
                    	}
                    	else
                    	{
                    		// With a head or tail already out, the over view keeps handling the
                    		// edge it is showing.
                    		if (parent.headViewIsDisplaying() || parent.tailViewIsDisplaying())
                        	{
                        		parent.setInterrupt(true);
                        		m_prevScrollX = INVALID_SCROLL_X;
                        	}
                        	else
                        	{
                        		m_prevScrollX = event.getX();
                        	}
                    	}
                        // Stops the custom fling even when interrupt mode was just switched on.
                        if (false == m_scroller.isFinished())
                        {
                        	m_scroller.abortAnimation();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    	try
                    	{
                    		// Tells the vertical scroll view to stop forwarding touches here. If
                    		// the context is not an Activity, or the id has another type, the cast
                    		// throws and the step is skipped.
                    		OverableScrollView scrollView  = (OverableScrollView)((Activity)getContext()).findViewById(R.id.over_scroll);
                    		if (null != scrollView)
                    		{
                        		scrollView.setInterruptView(null);
                    		}
                    	}
                        catch (ClassCastException e)
                        {

                        }
                    	// Both sentinels are restored so the next gesture starts without stale
                    	// coordinates.
                    	m_prevScrollX = INVALID_SCROLL_X;
                    	m_prevScrollY = INVALID_SCROLL_Y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                    	// A move without a preceding down here (for example, one forwarded from
                    	// the vertical view) seeds Y, so the first vertical delta is zero.
                    	if (INVALID_SCROLL_Y == m_prevScrollY)
                    	{
                    		m_prevScrollY = event.getY();
                    	}
                        View child = getChildAt(0);
                        // The content can shrink to fit mid-gesture. The gesture is then handed
                        // over and tracking is reset.
                        if (child.getMeasuredWidth() <= getWidth())
                        {
                            parent.setInterrupt(true);
                            m_prevScrollX = INVALID_SCROLL_X;
                            m_prevScrollY = INVALID_SCROLL_Y;
                        }
                        else if (INVALID_SCROLL_X == m_prevScrollX)
                        {
                            // The first tracked move only seeds X. No direction is judged until a
                            // second move gives a delta.
                            m_prevScrollX = event.getX();
                            if (false == m_scroller.isFinished())
                            {
                            	m_scroller.abortAnimation();
                            }
                        }
                        else
                        {
                            // X growing means the finger moves right, which pulls in content from
                            // the left.
                            if (Float.compare(event.getX(), m_prevScrollX) > 0)
                            {
                                // Already at the left edge, so the pull goes to the over view as a
                                // head drag. Returning false skips super.
                                if (getScrollX() == 0)
                                {
                                    parent.setInterrupt(true);
                                    m_prevScrollX = INVALID_SCROLL_X;
                                    m_prevScrollY = INVALID_SCROLL_Y;
                                    return rtn;
                                }
                                // A tail showing while the user drags back snaps the content to
                                // its right end before handing over.
                                if (parent.tailViewIsDisplaying())
                                {
                                    parent.setInterrupt(true);
                                    m_prevScrollX = INVALID_SCROLL_X;
                                    m_prevScrollY = INVALID_SCROLL_Y;
                                    scrollTo(child.getMeasuredWidth() - getWidth(), 0);
                                    return rtn;
                                }
                            }
                            else if (Float.compare(event.getX(), m_prevScrollX) < 0)
                            {
                                // Finger moving left at the right end: the over view takes it as a
                                // tail drag.
                                if (child.getMeasuredWidth() - getWidth() == getScrollX())
                                {
                                    parent.setInterrupt(true);
                                    m_prevScrollX = INVALID_SCROLL_X;
                                    m_prevScrollY = INVALID_SCROLL_Y;
                                    return rtn;
                                }
                                // A head showing while the user drags left snaps the content back
                                // to 0. The scrollTo guard allows it because x is not positive.
                                if (parent.headViewIsDisplaying())
                                {
                                    parent.setInterrupt(true);
                                    m_prevScrollX = INVALID_SCROLL_X;
                                    m_prevScrollY = INVALID_SCROLL_Y;
                                    scrollTo(0, 0);
                                    return rtn;
                                }
                            }
                            // Registers this view as the vertical parent's interrupt view only
                            // when this step's horizontal travel beats its vertical travel. For
                            // example, dx 12 against dy 5 registers, while dx 3 against dy 8 does
                            // not. The registration lasts until up.
                            if ( Float.compare(Math.abs(event.getX() - m_prevScrollX), Math.abs(event.getY() - m_prevScrollY)) > 0 )
                            {
                            	try
                            	{
                            		OverableScrollView scrollView  = (OverableScrollView)((Activity)getContext()).findViewById(R.id.over_scroll);
                            		if (null != scrollView)
                            		{
                                		scrollView.setInterruptView(this);
                            		}
                            	}
                                catch (ClassCastException e)
                                {

                                }
                            }
                        	// X advances only on this path. Hand-over paths reset it instead.
                        	m_prevScrollX = event.getX();
                        }
                    	// Y advances on every move that did not return early, including moves that
                    	// only seeded X.
                    	m_prevScrollY = event.getY();
                        break;
                    default:
                        break;
                }
            }
        }
        // Unless an early return handed the gesture over, the built-in scroll handling still runs
        // on the event.
        rtn = super.onTouchEvent(event);
        return rtn;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // Keeps the child's visible range in step with every scroll, including those from fling.
        super.onScrollChanged(l, t, oldl, oldt);
        updateChild();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // A width change alters the visible range even when the offset does not move.
        super.onSizeChanged(w, h, oldw, oldh);
        updateChild();
    }

    @Override
    public void fling(int velocityX)
    {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        // Viewport width inside the padding. Unlike scrollTo, padding is subtracted here.
        int width = getWidth() - getPaddingRight() - getPaddingLeft();
        int right = getChildAt(0).getWidth();
        // Clamped at 0 so content narrower than the viewport has no scroll range.
        final int maxWidth = Math.max(0, right - width);
        // The overshoot allowed on each side is half the viewport. A 480 px viewport gives 240, so
        // the scroller range is -240 to maxWidth + 240.
        final int borderWidth = width / 2;
        // Vertical velocity and bounds are both 0, so only X moves.
        m_scroller.fling(scrollX, scrollY, velocityX, 0, -borderWidth, maxWidth + borderWidth, 0, 0);
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable reposts itself once per step until the scroller finishes or is
                // aborted by a down event.
                if (m_scroller.computeScrollOffset())
                {
                    int currX = m_scroller.getCurrX();
                    if (currX < 0)
                    {
                        // Past the left end, content is pinned at 0 and one fifth of the overshoot
                        // becomes the head size. For example, currX -150 gives a head of 30.
                        scrollTo(0, m_scroller.getCurrY());
                        HorizontalOverView parent = findOverView();
                        if (null != parent)
                        {
                            parent.setInterrupt(true);
                            parent.setHeadSize(-currX / 5);
                        }
                    }
                    else if (maxWidth < currX)
                    {
                        // Past the right end, content is pinned at maxWidth. For example, maxWidth
                        // 720 and currX 820 give a tail of 20.
                        scrollTo(maxWidth, m_scroller.getCurrY());
                        HorizontalOverView parent = findOverView();
                        if (null != parent)
                        {
                            parent.setInterrupt(true);
                            parent.setTailSize((currX - maxWidth) / 5);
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
                    HorizontalOverView parent = findOverView();
                    if (null != parent && (parent.headViewIsDisplaying() || parent.tailViewIsDisplaying()))
                    {
                        // When the fling ends with a head or tail out, the over view's frame
                        // counter is reset to 0 and its restoring flag set before restore() is
                        // called.
                        parent.setRestorFrame(0);
                        parent.setRestoring(true);
                        parent.restore();
                    }
                }
            }
        };

        // The first step is posted rather than run inline, so fling returns at once.
        post(runnable);
    }

    /**
     * Only delegates. The custom fling is driven by the posted runnable, not by this callback.
     */
    public void computeScroll()
    {
        super.computeScroll();
    }
}
