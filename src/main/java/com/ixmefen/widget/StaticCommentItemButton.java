package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;

public class StaticCommentItemButton extends CommentItemButton {
	
	public StaticCommentItemButton (Context context, int numberViewVisibility) {
		super(context, numberViewVisibility);
	}
	
	public StaticCommentItemButton(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
	}
	
	/**
	 * Leaving this empty skips the superclass drawable-state update, so the item's look does not
	 * change when pressed or focused.
	 */
	@Override
	protected void drawableStateChanged() {
		
	}
}
