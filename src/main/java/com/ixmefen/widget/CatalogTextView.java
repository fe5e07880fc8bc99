package com.ixmefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixmefen.base.R;

public class CatalogTextView extends TextView {

	public CatalogTextView(Context context) {
		super(context);
	}

	public CatalogTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CatalogTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only this constructor applies the catalog color; the other two keep the default text
		// color.
		setTextColor(getResources().getColor(R.color.catalog_text));
	}

	public void setText(CharSequence text, TextView.BufferType type) {
		// Null or empty text hides the view; other text is shown bracketed, e.g. "Movie" becomes
		// "[Movie]".
		if (text != null && text.length() > 0) {
			setVisibility(VISIBLE);
			super.setText("[" + text + "]", type);
		}
		else {
			setVisibility(GONE);
		}
	}
}
