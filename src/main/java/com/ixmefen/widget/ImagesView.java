/*
 * Fetches the image set for an entry and shows it as a thumbnail grid inside this RelativeLayout.
 * load replaces the children with a centred loading indicator and starts FetchImages. On success
 * the indicator gives way to the inflated images layout, with an ImagesAdapter sized to the view's
 * width. On failure everything is replaced by a full-size retry button that calls load again. The
 * image name prefix is read when the fetch succeeds, so setImageNamePrefix must be called before
 * then.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixmefen.api.FetchImages;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager.Activity;
import com.ixmefen.base.R;
import com.ixmefen.structure.ImageSetInfo;
import com.ixmefen.utility.Dimension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ImagesView extends RelativeLayout
{
	/**
	 * Number of grid columns, which is also the divisor for the cell size.
	 */
	public static final int IMAGE_COUNT_PER_ROW = 4;
	
	public ImagesView(Context context)
	{
		super(context);
		init();
	}

	public ImagesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ImagesView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Converted to sp because Button.setTextSize(float) takes sp units.
		RETRY_BUTTON_TEXT_SIZE = Dimension.px2sp((int)getResources().getDimension(R.dimen.retry_button_text_size));
	}
	
	public void setImageNamePrefix(String prefix)
	{
		m_imageNamePrefix = prefix;
	}
	
	public void load(final int entryID)
	{
		// Clearing first means a retry removes the previous retry button or grid before the
		// loading indicator goes in.
		removeAllViews();
		
		View loading = LayoutInflater.from(getContext()).inflate(R.layout.loading, null);		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(loading, params);
		
    	new FetchImages().execute(new TaskReceiverEx<Void, ImageSetInfo>()
    	{
			@Override
			public Activity getActivity()
			{
				return (Activity)getContext();
			}
			
			@Override
			protected void doOnSucceededNoThrow(ImageSetInfo imageInfos)
			{
				//ok
				removeAllViews();
				// Cells are square and fill the width: a 720-pixel-wide view gives 180-pixel
				// cells.
				int imageSize = getWidth() / IMAGE_COUNT_PER_ROW;
				
				View imagesView = LayoutInflater.from(getContext()).inflate(R.layout.images, null);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				addView(imagesView, params);				
				
				// The lookup searches this view's descendants, so the images layout must contain
				// images_list.
				ListLikeLinearLayout imagesList = (ListLikeLinearLayout)findViewById(R.id.images_list);
				imagesList.setItemSize(imageSize);
				imagesList.setAdapter(new ImagesAdapter(imageSize, IMAGE_COUNT_PER_ROW, imageInfos.m_elements, m_imageNamePrefix, entryID));
				
				// An empty result still installs an empty adapter, then shows a short no-hits
				// message.
				if(imageInfos.m_total <= 0)
				{
					Toast.makeText(getContext(), R.string.no_hits, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			protected void doOnFailed()
			{
				//failed
				removeAllViews();
				
				Button button = new Button(getContext());
				button.setText(R.string.load_failed_retry);
				button.setTextSize(Dimension.px2sp((int)getResources().getDimension(R.dimen.retry_button_text_size)));
				button.setGravity(Gravity.CENTER);
				
				// If the colour list cannot be parsed, the exception is printed and the button
				// keeps its default text colour. The parser is closed afterwards.
				XmlResourceParser xrp = getResources().getXml(R.drawable.button_text_color);
				try
				{
					ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
					button.setTextColor(csl);
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}				
				catch (IOException e)
				{
					e.printStackTrace();
				}				
				xrp.close();
				button.setSingleLine();
				
				button.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), null));
				button.setOnClickListener(new OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{								
						// Starts a fresh fetch for the same entry, which first replaces this
						// button with the loading indicator.
						load(entryID);
					}
				});
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				addView(button, params);			
			}
			
			@Override
			protected String getClassName()
			{
				// Names this receiver and its result type to TaskReceiverEx.
				return "FetchImagesReceiver";
			}

			@Override
			protected String getResultClassName()
			{
				return ImageSetInfo.class.getName();
			}
    	}, new Integer(entryID));
	}
	
	private String m_imageNamePrefix;
	public float RETRY_BUTTON_TEXT_SIZE;
}
