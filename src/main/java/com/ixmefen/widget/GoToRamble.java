package com.ixmefen.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixmefen.base.R;

/**
 * Last row of a my-collections list, built from go_to_ramble. The adapter fills its text
 * (R.id.text) and button (R.id.button) labels.
 */
public class GoToRamble extends LinearLayout {

	public GoToRamble(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.go_to_ramble, this, true);
	}
}
