/*
 * Relative layout whose display size for OverView is the measured height of its first child.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class VerticalHideRelativeLayout extends RelativeLayout implements
		OverView.HideView {

	public VerticalHideRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalHideRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalHideRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * Returns 0 when there is no child, and the value is only meaningful after a measure pass.
	 */
	@Override
	public int getDisplaySize() {
		View sub = getChildAt(0);
		if(null != sub)
		return sub.getMeasuredHeight();
		return 0;
	}

}
