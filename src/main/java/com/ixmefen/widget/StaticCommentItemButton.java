/*
 * A comment row button whose drawableStateChanged does nothing, so press and focus changes never
 * restyle its drawables.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;

public class StaticCommentItemButton extends CommentItemButton {
	
	public StaticCommentItemButton (Context context, int entryID) {
		super(context, entryID);
	}
	
	public StaticCommentItemButton(Context context, AttributeSet attrs, int entryID) {
       super(context, attrs, entryID);
	}
	
	@Override
	protected void drawableStateChanged() {
		
	}
}
