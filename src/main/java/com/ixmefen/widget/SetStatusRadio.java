/*
 * A radio button that keeps its own click listener and calls it only while unchecked. performClick
 * never calls the base class, so a click does not change the checked state itself.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.widget.RadioButton;

public class SetStatusRadio extends RadioButton {

	public SetStatusRadio(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SetStatusRadio(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SetStatusRadio(Context context) {
		super(context);
	}

    @Override  
    public void setOnClickListener(OnClickListener l) {  
    	if (!isClickable()) {
    		setClickable(true);
		}
        m_onClickListener = l;  
    }  
  
    @Override  
    public boolean performClick() {  
    	boolean res = false;  
        // When checked or without a listener, the click is dropped and false is returned.
        if (!isChecked() && m_onClickListener != null) {  
            playSoundEffect(SoundEffectConstants.CLICK);  
            m_onClickListener.onClick(this);  
            res = true;  
        }  
        return res;  
    } 
	
	private OnClickListener m_onClickListener;
}
