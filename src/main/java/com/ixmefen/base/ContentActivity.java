/*
 * Shows the text passed under PARAM_CONTENT_TEXT in the content_text view, and saves the view's
 * current text under the same key so it is restored after recreation.
 */
package com.ixmefen.base;

import android.os.Bundle;
import android.widget.TextView;

/**
 * 显示文本的Activity
 *
 */
public class ContentActivity extends CaptionActivity
{
	public static final String PARAM_CONTENT_TEXT = "contentText";
	
	
	@Override
	public int getLayoutResourceID()
	{
		return R.layout.content_page;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (null == savedInstanceState)
			savedInstanceState = getIntent().getExtras();
		
		if (null != savedInstanceState)
		{
			String contentText = savedInstanceState.getString(PARAM_CONTENT_TEXT);
			// A null text leaves the view as the layout defines it.
			if (null != contentText)
			{
				TextView textView = (TextView)findViewById(R.id.content_text);
				textView.setText(contentText);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		TextView textView = (TextView)findViewById(R.id.content_text);
		// The text is saved even when it is empty.
		outState.putString(PARAM_CONTENT_TEXT, textView.getText().toString());
	}
}
