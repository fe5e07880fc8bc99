/*
 * Lays out image thumbnails in rows of a fixed count for a ListLikeLinearLayout and opens an image
 * gallery activity when one is tapped. getView builds or reuses a row of square ImageButtons and
 * shows thumbnails cached in the activity's DataArray under IMAGE_ARRAY_KEY. For a missing
 * thumbnail it shows a placeholder and schedules a delayed fetch. The fetch runs only if the row
 * is still visible after THUMBNAIL_LOAD_DELAY; on success it stores the thumbnail and asks the
 * list to update that row. A per-image flag list, grown as positions are seen, keeps at most one
 * fetch per image in flight.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixmefen.api.FetchThumbnail;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.ThumbnailParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.app.ActivityManager.Activity;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.ImageGalleryActivity;
import com.ixmefen.base.R;
import com.ixmefen.structure.ImageInfo;
import com.ixmefen.utility.DataArray;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;

import java.util.ArrayList;

public class ImagesAdapter extends ListLikeLinearLayout.Adapter
{
	/**
	 * Milliseconds a missing thumbnail waits before fetching, so rows scrolled past quickly start
	 * no fetch.
	 */
	public static final int THUMBNAIL_LOAD_DELAY = 500;
	public static final int IMAGE_BUTTON_PADDING = Dimension.dip2px(3);
	public static final int ITEM_THUMBNAIL_WIDTH = 160;
	public static final int ITEM_THUMBNAIL_HEIGHT = 160;
	public static final String IMAGE_ARRAY_KEY = ImagesAdapter.class.getName();
	
	public ImagesAdapter(int imageSize, int imageCountPerRow, ArrayList<ImageInfo> imageInfos, String imageNamePrefix, int entryID)
	{
		m_count = 0;
		m_imageSize = imageSize;
		m_imageCountPerRow = imageCountPerRow;
		m_imageInfos = imageInfos;
		m_imageNamePrefix = imageNamePrefix;
		m_entryID = entryID;
		if(m_imageInfos != null)
		{
			// The row count is the image count divided by imageCountPerRow, rounded up: 10 images
			// at 4 per row give 2 full rows plus 1 partial, so 3. A null list gives 0 rows.
			m_count = m_imageInfos.size() / m_imageCountPerRow;
			if(m_imageInfos.size() % m_imageCountPerRow > 0)
			{
				m_count++;
			}
		}
	}

	@Override
	public int getCount() 
	{
		return m_count;
	}

	/**
	 * Buttons are square at m_imageSize pixels. Their tag, set in getView, carries the absolute
	 * image index that the click handler reads.
	 */
	private ImageButton createImageButton(final Context context)
	{		
		ImageButton button = new ImageButton(context);
		button.setAdjustViewBounds(true);
		button.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(context, null));
		button.setPadding(IMAGE_BUTTON_PADDING, IMAGE_BUTTON_PADDING, IMAGE_BUTTON_PADDING, IMAGE_BUTTON_PADDING);
		button.setLayoutParams(new ViewGroup.LayoutParams(m_imageSize, m_imageSize));
		
		button.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// The context must be a CaptionActivity.
				CaptionActivity activity = (CaptionActivity)context;
				Intent intent = new Intent(activity, ImageGalleryActivity.class);
				intent.putExtra("backText", activity.getCaptionTitle());				
				// The image list reaches the gallery through a static field; only the selected
				// index and the naming extras travel in the intent.
				Global.s_transferImageInfos = m_imageInfos;
				intent.putExtra("selectedPosition",(Integer)v.getTag());
				intent.putExtra("imageNamePrefix", m_imageNamePrefix);
				intent.putExtra("entryID", m_entryID);
				ActivityManager.getInstance().toNextActivity(activity, intent);
			}
		});
		
		return button;
	}
	
	@Override
	public View getView(int position, View convertView, final ListLikeLinearLayout imagesList) 
	{
		View ret = null;
		
		// A new row gets m_imageCountPerRow buttons. A reused convertView must be a row built here
		// with the same count, since its children are fetched by index below.
		if(convertView == null)
		{
			Context context = imagesList.getContext();
						
			LinearLayout wrapper = new LinearLayout(context);
			ret = wrapper;
			
			for(int j = 0; j < m_imageCountPerRow; j++)
			{
				ImageButton button = createImageButton(context);
				wrapper.addView(button);				
			}
		}
		else
		{
			ret = convertView;
		}
		
		final Activity activity = (Activity)imagesList.getContext();
		final DataArray images = activity.getImageArray(IMAGE_ARRAY_KEY);
		
		//load images
		int firstImage = position * m_imageCountPerRow;			
		final int row = position;
		// The last row may be short: with 10 images and 4 per row, row 2 starts at image 8 and
		// holds min(2, 4) = 2 images.
		final int rowImageCount = Math.min(m_imageInfos.size() - firstImage, m_imageCountPerRow);
		ViewGroup wrapper = (ViewGroup)ret;
		
		for(int j = 0; j < rowImageCount; j++)
		{
			final int pos = firstImage + j;
			
			ImageButton imageButton = (ImageButton)wrapper.getChildAt(j);
			imageButton.setTag(new Integer(pos));
			imageButton.setVisibility(View.VISIBLE);
			
			final Drawable image = (Drawable)images.get(pos);
			if(image == null)
			{
				imageButton.setImageResource(R.drawable.default_image_square);
				
				if(m_thumbnailLoadStates == null)
				{
					m_thumbnailLoadStates = new ArrayList<Boolean>();
				}
				
				// The flag list grows lazily up to pos: with 3 entries and pos 5, it adds false
				// flags for indices 3 to 5.
				if(m_thumbnailLoadStates.size() <= pos)
				{
					for(int i = 0, count = pos - m_thumbnailLoadStates.size() + 1; i < count; i++)
					{
						m_thumbnailLoadStates.add(new Boolean(false));
					}
				}
				
				if(!m_thumbnailLoadStates.get(pos).booleanValue())
				{
					final ImageInfo info = m_imageInfos.get(pos);
					m_thumbnailLoadStates.set(pos, true);
					
					final ThumbnailParam param = new ThumbnailParam();
					param.m_thumbnailURI = info.m_thumbnailURI;
					param.m_width = ITEM_THUMBNAIL_WIDTH;
					param.m_height = ITEM_THUMBNAIL_HEIGHT;
					
					// After the delay, the fetch runs only if the row is still in the visible
					// range. Otherwise the flag is cleared so that a later getView for the row can
					// schedule the fetch again.
					imagesList.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if(imagesList.getFirstVisiblePosition() <= row && imagesList.getLastVisiblePosition() >= row)
							{
								new FetchThumbnail().execute(new TaskReceiverEx<Void, Drawable>()
								{
									@Override
									public Activity getActivity()
									{
										return activity;
									}
									
									@Override
									protected void doOnSucceededNoThrow(Drawable thumbnail)
									{
										super.doOnSucceededNoThrow(thumbnail);
										m_thumbnailLoadStates.set(pos, false);
										// The thumbnail is stored by absolute image index, then
										// the row is asked to update so its button can show it.
										images.set(pos, thumbnail);									
										
										imagesList.updateAt(row);
									}
									
									@Override
									protected void doOnFailed()
									{
										super.doOnFailed();
										// On failure or cancel the placeholder stays, and clearing
										// the flag lets the next getView for this row try again.
										m_thumbnailLoadStates.set(pos, false);
									}
									
									@Override
									protected void doOnCanceled()
									{
										super.doOnCanceled();
										m_thumbnailLoadStates.set(pos, false);
									}
								}, param);
							}
							else
							{
								m_thumbnailLoadStates.set(pos, false);
							}
						}
					}, THUMBNAIL_LOAD_DELAY);
				}
			}
			else
			{
				imageButton.setImageDrawable(image);
			}
		}
		
		// Spare buttons in a short last row are made INVISIBLE rather than GONE, so the visible
		// ones keep their column positions.
		for(int j = rowImageCount; j < m_imageCountPerRow; j++)
		{
			View button = wrapper.getChildAt(j);
			button.setVisibility(View.INVISIBLE);
		}
	
		return ret;
	}
			
	private int m_count;
	private int m_imageSize;
	private int m_imageCountPerRow;
	private ArrayList<ImageInfo> m_imageInfos;
	private String m_imageNamePrefix;
	private int m_entryID;
	/**
	 * Created on first need. Each index equals an absolute image index, and a flag is true while a
	 * fetch is scheduled or running.
	 */
	private ArrayList<Boolean> m_thumbnailLoadStates;
}
