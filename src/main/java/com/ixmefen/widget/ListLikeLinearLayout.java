/*
 * Shows a long run of equal-sized adapter items inside a scroll parent, keeping child views only
 * for the items in the visible range. The scroll parent reports the visible pixel range through
 * onVisibleRectChanged, which turns it into first and last positions. Views that leave the range
 * go onto a recycle stack, and items entering it get views from the adapter, which reuses stacked
 * views. onMeasure sizes the layout for all items, and scrollTo offsets drawing so the first child
 * lands at its item's place. setAdapter and a positive setItemSize must come before any item views
 * appear.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Stack;

/**
 * Linear layout that keeps only the visible items as children and recycles
 * the others, like a list. Works in horizontal and vertical orientation.
 */
public class ListLikeLinearLayout extends LinearLayout implements OverableScrollView.Child {

	/**
	 * Supplies the item count and views; getView receives a recycled view or null as convertView
	 * and may return it or a new view.
	 */
	public static abstract class Adapter {
		public abstract int getCount();
		public abstract View getView(int position, View convertView, ListLikeLinearLayout parent);
	}
	/**
	 * Pixel length of every item along the orientation axis; zero makes onVisibleRectChanged do
	 * nothing.
	 */
	private int m_itemSize = 0;
	/**
	 * Inclusive range of adapter positions that have child views; child index i holds position
	 * m_firstVisiblePosition + i, and -1 as last means nothing is shown yet.
	 */
	private int m_firstVisiblePosition = 0;
	private int m_lastVisiblePosition = -1;
	private Adapter m_adapter;
	/**
	 * Views detached from either end, reused by getChildView before the adapter is asked for new
	 * ones.
	 */
	private Stack<View> m_convertViews = new Stack<View>();

	public ListLikeLinearLayout(Context context) {
		super(context);
	}

	public ListLikeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Adapter getAdapter() {
		return m_adapter;
	}

	public void setAdapter(Adapter adapter) {
		this.m_adapter = adapter;
	}

	/**
	 * The child index is the position minus the first visible position; if the adapter returns a
	 * different view, it replaces the old one at that index.
	 */
	public void updateAt(int position) {
		if (position >= getFirstVisiblePosition()
				&& position <= getLastVisiblePosition()) {
			int orderInList = position - m_firstVisiblePosition;
			if (getChildCount() > orderInList) {
				View oldView = getChildAt(orderInList);
				View newView = m_adapter.getView(position, oldView, this);
				if (oldView != newView) {
					removeViewAt(orderInList);
					addView(newView, orderInList);
				}
			}
		}
	}

	public int getItemSize() {
		return m_itemSize;
	}

	/**
	 * Relayout is needed because the measured length is derived from the item size.
	 */
	public void setItemSize(int size) {
		if (size != m_itemSize) {
			m_itemSize = size;
			requestLayout();
		}
	}
	
	public int getFirstVisiblePosition() {
		return m_firstVisiblePosition ;
	}
	
	public int getLastVisiblePosition() {
		return m_lastVisiblePosition;
	}
	
	/**
	 * Prefers a recycled view, then forces its length along the orientation to m_itemSize; the
	 * other axis keeps its existing parameter or fills the parent.
	 */
	private View getChildView(int position) {
		View child = null;
		if (!m_convertViews.empty()) {
			child = m_convertViews.pop();
		}
		child = m_adapter.getView(position, child, this);
		LayoutParams lp;
		if (getOrientation() == HORIZONTAL) {
			lp = (LinearLayout.LayoutParams) child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			lp.width = m_itemSize;
			child.setLayoutParams(lp);
		} else {
			lp = (LinearLayout.LayoutParams) child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			lp.height = m_itemSize;
			child.setLayoutParams(lp);
		}
		return child;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Main-axis size becomes item size times count, e.g. 100 px by 20 items gives 2000 px, so
		// the scroll parent can cover every item while only a few children exist.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (m_adapter != null) {
			if (getOrientation() == HORIZONTAL) {
				setMeasuredDimension(m_itemSize * m_adapter.getCount(), getMeasuredHeight());
			} else {
				setMeasuredDimension(getMeasuredWidth(), m_itemSize * m_adapter.getCount());
			}
		}
	}
	
	@Override
	public void onVisibleRectChanged(int pos, int length) {
		if (m_itemSize > 0 && m_adapter != null) {
			boolean isTailChanged = false;
			boolean isHeadAdded = false;
			// find out whether views at the tail should be removed or added.
			int last = (pos + length) / m_itemSize - 1;
			if ((pos + length) % m_itemSize > 0)
				last += 1;
			// Clamped to the last adapter position.
			if (m_adapter.getCount() <= last) {
				last = m_adapter.getCount() - 1;
			}
			if (last < m_lastVisiblePosition) {
				int toRemove = m_lastVisiblePosition - last;
				toRemove = Math.min(toRemove, getChildCount());
				// Trailing children are pushed onto the recycle stack so later additions can reuse
				// them.
				for (int i = 0; i < toRemove; i++) {
					m_convertViews.push(getChildAt(getChildCount() - 1));
					removeViewAt(getChildCount() - 1);
				}
				m_lastVisiblePosition = last;
				isTailChanged = true;
			} else if (last > m_lastVisiblePosition) {
				int oldLastVisible = m_lastVisiblePosition;
				int newLastVisible = last;
				// The first fill is posted, so its views are added later from the UI thread's
				// queue; otherwise views are appended now and a layout is requested afterwards.
				if (-1 == m_lastVisiblePosition) {
					post(new Runnable() {
						public void run() {
							View child;
							for (int i = oldLastVisible + 1; i <= newLastVisible; i++) {
								child = getChildView(i);
								addView(child, -1);
							}
						}
					});
				} else {
					for (int i = m_lastVisiblePosition + 1; i <= last; i++) {
						addView(getChildView(i), -1);
					}
					post(new Runnable() {
						public void run() {
							requestLayout();
						}
					});
				}
				m_lastVisiblePosition = last;
				isTailChanged = true;
				
			}
			// find out whether views at the head should be removed or added.
			int startPos = pos / m_itemSize;
			startPos = startPos < 0 ? 0 : startPos;
			boolean scroll = startPos != m_firstVisiblePosition;

			if (startPos > m_firstVisiblePosition) {
				int toRemove = startPos - m_firstVisiblePosition;
				toRemove = Math.min(toRemove, getChildCount());
				for (int i = 0; i < toRemove; i++) {
					m_convertViews.push(getChildAt(0));
					removeViewAt(0);
				}
				m_firstVisiblePosition = startPos;
			} else if (startPos < m_firstVisiblePosition) {
				// After a jump back of more than the window the tail removal left no children, so the
				// refill stops at the new last position.
				int firstVisible = Math.min(m_firstVisiblePosition - 1, m_lastVisiblePosition);
				View child;
				for (int i = firstVisible; i >= startPos; i--) {
					child = getChildView(i);
					addView(child , 0);
				}
				m_firstVisiblePosition = startPos;
				isHeadAdded = true;
			}
			if (scroll) {
				// scroll after the next layout when only head views were added,
				// unless the parent's over view fills the parent
				boolean needDeferredScroll = !isTailChanged && isHeadAdded;
				if (needDeferredScroll) {
					try {
						if (getOrientation() == HORIZONTAL) {
							OverableHorizontalScrollView parent = (OverableHorizontalScrollView)getParent();
							HorizontalOverView oview = parent.findOverView();
							needDeferredScroll = (parent.getWidth() != oview.getWidth());
						} else {
							OverableScrollView parent = (OverableScrollView) getParent();
							OverView oview = parent.findOverView();
							needDeferredScroll = (parent.getHeight() != oview.getHeight()); 
						}
					} catch (ClassCastException e) {
						needDeferredScroll = false;
					}
				}
				if (needDeferredScroll) {
					 post(new Runnable() {
						public void run() {
							if (getOrientation() == HORIZONTAL) {
								// A negative scroll shifts drawing forward so child 0 appears at
								// its item's offset, e.g. first position 2 with 100 px items draws
								// from 200 px.
								scrollTo(-(m_firstVisiblePosition * m_itemSize), 0);
							} else {
								scrollTo(0, -(m_firstVisiblePosition * m_itemSize));
							}
						}
					});
				} else {
					if (getOrientation() == HORIZONTAL) {
						scrollTo(-(m_firstVisiblePosition * m_itemSize), 0);
					} else {
						scrollTo(0, -(m_firstVisiblePosition * m_itemSize));
					}
				} 
			}

			invalidate();
		}

	
	}

}
