/*
 * A RelativeLayout that copies its own pressed state onto each child that is not clickable, so
 * those children draw pressed together with the layout whenever its drawable state changes.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ButtonRelativeLayout extends RelativeLayout {
	public ButtonRelativeLayout(Context context) {
		super(context);
	}

	public ButtonRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			View childView = getChildAt(i);
			// Clickable children are skipped so their own pressed state, driven by their own
			// touches, is not overwritten.
			if (!childView.isClickable()) {
				childView.setPressed(isPressed());
			}
		}
	}
}
