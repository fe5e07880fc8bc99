/*
 * Lets the first and last children of a linear layout, a head and a tail, be pulled open by
 * dragging and then animate to a resting size. Subclasses supply the axis through the abstract
 * methods: event position, view sizes, the inner scroll view and how a layout size is read and
 * written. Touches go to the scroll view until onInterceptTouchEvent sees movement beyond the
 * touch slop while an end is displayed; from then on onTouchEvent resizes that end by half the
 * finger travel. On release, restore() animates the size toward m_displaySize over up to
 * RESTORE_FRAME_COUNT handler posts, and m_restoreTag lets endRestore() stop a running animation.
 * The show and hide methods drive the same animation, or set the size at once.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class OverView extends LinearLayout {
	public static final float INVALID_SCROLL_POS = -1;
	public static final int RESTORE_FRAME_COUNT = 10;

	/**
	 * Posts each animation frame to the looper of the thread that created the view.
	 */
	private Handler m_hander = new Handler();
	/**
	 * While true, touch events are handled here as a drag instead of going to the scroll view.
	 */
	private boolean m_interrupt = false;
	/**
	 * Position where the current drag began; INVALID_SCROLL_POS when no drag is in progress.
	 */
	private float m_startScrollPos = INVALID_SCROLL_POS;
	/**
	 * The head or tail child currently open or being dragged, or null when neither is.
	 */
	private View m_displayView = null;
	/**
	 * Target size of the restore animation.
	 */
	private int m_displaySize = 0;
	/**
	 * Size of the displayed view when the drag began, the base that finger travel is added to.
	 */
	private int m_displayViewOriginSize = 0;
	/**
	 * Generation counter: each animation runnable keeps the value it was posted with and stops
	 * once endRestore() has changed it.
	 */
	private int m_restoreTag = 0;
	private int m_restoreFrame = 0;
	/**
	 * Size the end had before the last show, returned to by endShow().
	 */
	private int m_oldDisplaySize = 0;
	private boolean m_restoring = false;

	/**
	 * Position of the intercepted down event, used for the touch slop check.
	 */
	private float m_prevScrollPos = INVALID_SCROLL_POS;

	protected float m_touchSlop = 0;

	public OverView(Context context) {
		super(context);

		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public OverView(Context context, AttributeSet attrs) {
		super(context, attrs);

		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	private boolean m_mustNoInterrupt = false;
	
	public boolean isInterrupt() 
	{
		return m_interrupt;
	}
	
	public boolean isMustNoInterrup() {
		return m_mustNoInterrupt;
	}

	public void setInterrupt(boolean interrupt) 
	{
		this.m_interrupt = interrupt;
	}
	
	public void setMustNoInterrupt(boolean ismustnointerrup) {
		this.m_mustNoInterrupt = ismustnointerrup;
	}
		
	public boolean headViewIsDisplaying() {
		View headView = this.getChildAt(0);

		return hideViewIsDisplaying(headView);
	}

	public boolean tailViewIsDisplaying() {
		View tailView = this.getChildAt(this.getChildCount() - 1);

		return hideViewIsDisplaying(tailView);
	}

	protected boolean hideViewIsDisplaying(View view) {
		boolean displaying = false;

		// Only the current display view can count as displayed, and only while its layout size is
		// above 0.
		if (null != view && m_displayView == view) {
			android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (null != lp) {
				if (getDisplayViewLayoutSize(lp) > 0) {
					displaying = true;
				}
			}
		}

		return displaying;
	}

	public void setHeadSize(final int size) {
		doSetHeadOrTailSize(size, true);
	}

	public void setTailSize(int size) {
		doSetHeadOrTailSize(size, false);
	}

	protected void doSetHeadOrTailSize(final int size, boolean head) {
		final View showView = getChildAt(head ? 0 : (getChildCount() - 1));

		if (null != showView) {
			// Opening one end first collapses the other to 0, so only one end is open.
			if (null != m_displayView && showView != m_displayView) {
				android.view.ViewGroup.LayoutParams lp = m_displayView
						.getLayoutParams();
				if (null == lp) {
					lp = createDisplayViewLayoutParams();
				}

				setDisplayViewLayoutSize(lp, 0);
				m_displayView.setLayoutParams(lp);
			}

			m_displayView = showView;
			android.view.ViewGroup.LayoutParams lp = showView.getLayoutParams();

			if (null == lp) {
				lp = createDisplayViewLayoutParams();
			}

			setDisplayViewLayoutSize(lp, size);
			showView.setLayoutParams(lp);

			View scrollView = getScrollView();
			if (null != scrollView) {
				View innerView = ((ViewGroup) scrollView).getChildAt(0);
				if (null != innerView) {
					// Keeps the scroll view at the edge next to the resized end: with content 1000
					// and a viewport of 400, a tail scrolls it to 600, a head to 0; content no
					// larger than the viewport is not scrolled.
					if (getViewMeasuredSize(innerView) > getViewSize(scrollView)) {
						scrollViewTo(
								scrollView,
								head ? 0
										: getViewMeasuredSize(innerView)
												- getViewSize(scrollView));
					}
				}
			}
		}
	}

	public void showHead() {
		doShowHeadOrTail(true, false);
	}

	public void showHeadImmediately() {
		doShowHeadOrTail(true, true);
	}

	public void showTail() {
		doShowHeadOrTail(false, false);
	}

	public void showTailImmediately() {
		doShowHeadOrTail(false, true);
	}

	public void endShow() {
		// The saved size becomes the target and is cleared; if nothing was saved the end animates
		// closed.
		m_displaySize = m_oldDisplaySize;
		m_oldDisplaySize = 0;

		if (null != m_displayView) {
			// A running animation reads the new target on its next frame, so a second one is not
			// started.
			if (false == isRestoring()) {
				m_restoreFrame = 0;
				m_restoring = true;
				restore();
			}
		}
	}

	protected void doShowHeadOrTail(boolean head, boolean immediately) {
		if (immediately) {
			// An immediate show is refused while interception is disabled; an animated one still
			// runs.
			if (isMustNoInterrup())
				return;
		}
		
		// Any drag in progress is ended so it stops resizing the view being shown.
		if (isScrolling()) {
			endScroll();
		}

		final View showView = getChildAt(head ? 0 : (getChildCount() - 1));

		if (null != showView) {
			if (null != m_displayView && showView != m_displayView) {
				android.view.ViewGroup.LayoutParams lp = m_displayView
						.getLayoutParams();
				if (null == lp) {
					lp = createDisplayViewLayoutParams();
				}

				setDisplayViewLayoutSize(lp, 0);
				m_displayView.setLayoutParams(lp);
			}

			// Ends that are not HideView get no size change below and fall through to the scroll
			// adjustment.
			try {
				HideView hideView = (HideView) showView;
				android.view.ViewGroup.LayoutParams lp = showView
						.getLayoutParams();

				if (null != lp) {
					// Already at its display size: return before touching the scroll position.
					if (getDisplayViewLayoutSize(lp) == hideView
							.getDisplaySize()) {
						// same state
						return;
					}

					// Remembered so endShow() can return to this size.
					m_oldDisplaySize = getDisplayViewLayoutSize(lp);
				}

				m_displaySize = hideView.getDisplaySize();
				// A display size of 0 or less leaves the display view and its size unchanged.
				if (m_displaySize > 0) {
					m_displayView = showView;
					if (immediately) {
						// Bumping the tag stops a running animation before the size is set
						// directly.
						endRestore();
						lp = m_displayView.getLayoutParams();
						if (null == lp) {
							lp = createDisplayViewLayoutParams();
						}

						setDisplayViewLayoutSize(lp, m_displaySize);
						m_displayView.setLayoutParams(lp);
					} else {
						// If an animation is already running it picks up the new view and target
						// on its next frame.
						if (false == isRestoring()) {
							m_restoreFrame = 0;
							m_restoring = true;
							restore();
						}
					}
				}
			} catch (ClassCastException exp) {

			}

			View scrollView = getScrollView();
			if (null != scrollView) {
				View innerView = ((ViewGroup) scrollView).getChildAt(0);
				if (null != innerView) {
					if (getViewMeasuredSize(innerView) > getViewSize(scrollView)) {
						scrollViewTo(
								scrollView,
								head ? 0
										: getViewMeasuredSize(innerView)
												- getViewSize(scrollView));
					}
				}
			}
		}
	}

	public void hideHead() {
		doHideHeadOrTail(true, false);
	}

	public void hideHeadImmediately() {
		doHideHeadOrTail(true, true);
	}

	public void hideTail() {
		doHideHeadOrTail(false, false);
	}

	public void hideTailImmediately() {
		doHideHeadOrTail(false, true);
	}

	/**
	 * An animated hide starts only when that end is displayed and no restore is running; it
	 * collapses that end to 0.
	 */
	protected void doHideHeadOrTail(boolean head, boolean immediately) {
		if (head) {
			if (immediately) {
				endScroll();
				endRestore();

				// setHeadSize makes the head the display view; it is then cleared so nothing
				// counts as open.
				setHeadSize(0);
				setInterrupt(false);
				m_displayView = null;
				m_displaySize = 0;
			} else {
				if (true == headViewIsDisplaying()) {
					if (false == isRestoring()) {
						setRestorFrame(0);
						setRestoring(true);
						// Target 0: the animation collapses the end and clears the display view
						// when it reaches 0.
						m_displaySize = 0;

						restore();
					}
				}
			}
		} else {
			if (immediately) {
				endScroll();
				endRestore();

				setTailSize(0);
				setInterrupt(false);
				m_displayView = null;
				m_displaySize = 0;
			} else {
				if (true == tailViewIsDisplaying()) {
					if (false == isRestoring()) {
						setRestorFrame(0);
						setRestoring(true);
						m_displaySize = 0;

						restore();
					}
				}
			}
		}
	}

	protected void startScroll(MotionEvent ev) {
		m_startScrollPos = getEventPos(ev);
		if (null != m_displayView) {
			// The on-screen size, not the layout value, is the base for the drag.
			m_displayViewOriginSize = getViewSize(m_displayView);
		} else {
			m_displayViewOriginSize = 0;
		}
	}

	protected void scroll(MotionEvent ev) {
		if (null != m_displayView) {
			// The head grows as the finger moves toward larger positions; the tail grows as it
			// moves the other way.
			if (m_displayView == getChildAt(0)) {
				doScroll((int) (getEventPos(ev) - m_startScrollPos));
			} else if (m_displayView == getChildAt(getChildCount() - 1)) {
				doScroll((int) (m_startScrollPos - getEventPos(ev)));

				View scrollView = getScrollView();
				if (null != scrollView) {
					View innerView = ((ViewGroup) scrollView).getChildAt(0);
					if (null != innerView) {
						// While the tail grows the scroll view is pinned to its end.
						if (getViewMeasuredSize(innerView) > getViewSize(scrollView)) {
							scrollViewTo(
									scrollView,
									getViewMeasuredSize(innerView)
											- getViewSize(scrollView));
						}
					}
				}
			}
		}
	}

	// the displayed view grows by half of the finger movement
	private final void doScroll(int size) {
		android.view.ViewGroup.LayoutParams lp = m_displayView
				.getLayoutParams();
		if (null == lp) {
			lp = createDisplayViewLayoutParams();
		}

		// Example: base 60 and travel 80 give 100; travel -200 gives -40, clamped to 0.
		setDisplayViewLayoutSize(lp, m_displayViewOriginSize + size / 2);
		if (getDisplayViewLayoutSize(lp) < 0) {
			setDisplayViewLayoutSize(lp, 0);
		}

		m_displayView.setLayoutParams(lp);
		if (getDisplayViewLayoutSize(lp) == 0) {
			// Once closed, the drag ends and touches go back to the scroll view.
			m_displayView = null;
			endScroll();
			setInterrupt(false);
		}
	}

	protected void endScroll() {
		m_startScrollPos = INVALID_SCROLL_POS;
	}

	public boolean isScrolling() {
		return INVALID_SCROLL_POS != m_startScrollPos;
	}

	protected void startRestore() {
		// The release decides the target: the HideView display size or 0; a view that is not a
		// HideView animates to 0.
		m_restoreFrame = 0;
		m_displaySize = 0;
		if (null != m_displayView) {
			try {
				// 经过scroll后，当displayView的高(宽)度小于m_displaySize时，就替换为0
				// 这样Restor就回弹到原来的页面
				m_displaySize = ((HideView) m_displayView).getDisplaySize();
				// With a display size of 120, a view dragged to 80 collapses to 0 and one dragged
				// to 150 settles back to 120.
				if (getViewSize(m_displayView) < m_displaySize) {
					m_displaySize = 0;
				}
			} catch (ClassCastException exp) {

			}
		}

		m_restoring = true;
		restore();
	}

	public boolean isRestoring() {
		return m_restoring;
	}

	public void setRestorFrame(int frame) {
		m_restoreFrame = frame;
	}

	public void setRestoring(boolean restoring) {
		m_restoring = restoring;
	}

	public void restore() {
		m_hander.post(new Runnable() {
			// The tag at posting time; a later endRestore() makes this runnable stop on its next
			// run.
			private final int m_tag = m_restoreTag;

			public void run() {
				// The counter advances before each step, so the first step divides the remaining
				// distance by RESTORE_FRAME_COUNT - 1.
				m_restoreFrame++;

				if (m_tag == m_restoreTag && doRestore()) {
					// Frames repost until the target is reached or RESTORE_FRAME_COUNT steps have
					// run; m_restoring goes false whenever the runnable stops, also after a tag
					// change.
					if (RESTORE_FRAME_COUNT > m_restoreFrame) {
						m_hander.post(this);
					} else {
						m_restoring = false;
					}
				} else {
					m_restoring = false;
				}
			}
		});
	}

	private final boolean doRestore() {
		boolean ok = false;

		if (null != m_displayView) {
			android.view.ViewGroup.LayoutParams lp = m_displayView
					.getLayoutParams();
			if (null == lp) {
				lp = createDisplayViewLayoutParams();
			}

			setDisplayViewLayoutSize(lp, calcRestoreHeight(
					getDisplayViewLayoutSize(lp), RESTORE_FRAME_COUNT
							- m_restoreFrame));
			m_displayView.setLayoutParams(lp);
			// Reaching 0 closes the end, reaching the target ends interception; either way false
			// stops the animation.
			if (getDisplayViewLayoutSize(lp) == 0) {

				m_displayView = null;
				setInterrupt(false);

			} else {
				if (m_displaySize == getDisplayViewLayoutSize(lp)) {

					setInterrupt(false);

				} else {
					ok = true;
				}
			}
		}
		return ok;
	}

	private final int calcRestoreHeight(int originHeight, int frameCount) {
		if (frameCount > 0) {
			// Moves a fraction of the remaining distance with integer division: from 100 toward 0
			// with 9 frames left, 100 + (-100)/9 = 89, then 89 + (-89)/8 = 78; with 0 frames left
			// it lands exactly on the target.
			return originHeight + (m_displaySize - originHeight) / frameCount;
		} else {
			return m_displaySize;
		}
	}

	protected void endRestore() {
		// Runnables already posted see a different tag on their next run and stop.
		m_restoreTag++;
	}

	public interface HideView {
		public int getDisplaySize();
	}

	protected void ditermineDisplayView(MotionEvent ev) {
		// Chosen only while none is set; equal positions choose nothing.
		if (null == m_displayView) {
			View scrollView = getScrollView();

			// Moving toward larger positions picks the tail if the scroll view is away from its
			// start, else the head; the other direction picks the head only when the scroll view
			// is at its start. Without a scroll view the first case gives the head, the second the
			// tail.
			if (Float.compare(getEventPos(ev), m_startScrollPos) > 0) {
				if (null != scrollView
						&& 0 != getViewScrollPos(scrollView)
				) {
					m_displayView = getChildAt(getChildCount() - 1);
				} else {
					m_displayView = getChildAt(0);
				}
			} else if (Float.compare(getEventPos(ev), m_startScrollPos) < 0) {
				if (null != scrollView && 0 == getViewScrollPos(scrollView)
				) {
					m_displayView = getChildAt(0);
				} else {
					m_displayView = getChildAt(getChildCount() - 1);
				}
			}
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		// Setting m_mustNoInterrupt stops all interception, leaving every event to the children.
		if (m_mustNoInterrupt)
			return false;
		else 
		{
		  // Events are watched only when no drag is active and an end is open; once the flag is
		  // set, the returned true keeps later events here.
		  if (!isInterrupt() && null != m_displayView && !isScrolling()) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN: {
				m_prevScrollPos = getEventPos(ev);
				endRestore();
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				m_prevScrollPos = INVALID_SCROLL_POS;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Movement from the down position beyond the slop starts the drag from this event.
				if (Math.abs(getEventPos(ev) - m_prevScrollPos) > m_touchSlop) {
					startScroll(ev);
					setInterrupt(true);
				}

				break;
			}
			}
		 } 
		}
		return isInterrupt();
	}

	protected abstract float getEventPos(MotionEvent ev);

	protected abstract int getViewScrollPos(View view);

	protected abstract void scrollViewTo(View view, int scrollPos);

	protected abstract int getViewMeasuredSize(View view);

	protected abstract int getViewSize(View view);

	protected abstract View getScrollView();

	protected abstract LinearLayout.LayoutParams createDisplayViewLayoutParams();

	protected abstract int getDisplayViewLayoutSize(
			android.view.ViewGroup.LayoutParams lp);

	protected abstract void setDisplayViewLayoutSize(
			android.view.ViewGroup.LayoutParams lp, int size);

	/**
	 * When not intercepting, events go to the scroll view and false is returned. When
	 * intercepting, events inside the display view are first offered to it in its own coordinates,
	 * then drive the drag here as well. Events outside it send it a cancel, and the original action
	 * is put back afterwards.
	 */
	public boolean onTouchEvent(MotionEvent ev) 
	{
		if (!isInterrupt()) 
		{
			View scrollView = getScrollView();
			if (null != scrollView) 
			{
				// Returning false skips the drag handling below; with no scroll view the event
				// falls through to it.
				scrollView.dispatchTouchEvent(ev);

				return false;
			}
		} 
		else 
		{
			if (null != m_displayView) 
			{
				if ((ev.getX() > m_displayView.getLeft())
						&& (ev.getY() > m_displayView.getTop())
						&& (ev.getX() < m_displayView.getRight())
						&& (ev.getY() < m_displayView.getBottom())) 
				{
					float x = ev.getX();
					float y = ev.getY();
					// translate into the displayed view's coordinates
					ev.offsetLocation(-m_displayView.getLeft(),
							-m_displayView.getTop());
					m_displayView.dispatchTouchEvent(ev);
					// Restores the position so the drag below uses this view's coordinates, also when
					// the displayed view took the event.
					ev.setLocation(x, y);
				} 
				else 
				{
					int oldAction = ev.getAction();
					ev.setAction(MotionEvent.ACTION_CANCEL);
					m_displayView.dispatchTouchEvent(ev);
					ev.setAction(oldAction);
				}
			}
		}

		switch (ev.getAction() & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN: 
		{
			// Stops any animation and starts a drag; true asks for the rest of the gesture.
			endRestore();
			startScroll(ev);

			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: 
		{
			endScroll();

			// A release with an end still open animates it to its resting size; otherwise
			// interception ends.
			if (null != m_displayView) 
			{
				startRestore();
			} 
			else 
			{
				setInterrupt(false);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: 
		{
			// A move after the drag ended, for example when the end collapsed to 0, starts a new
			// drag from here.
			if (false == isScrolling()) 
			{
				endRestore();
				startScroll(ev);
			}
			else
			{
				ditermineDisplayView(ev);
				scroll(ev);
			}
			
			return true;
		}
		}

		return super.onTouchEvent(ev);
	}
}
