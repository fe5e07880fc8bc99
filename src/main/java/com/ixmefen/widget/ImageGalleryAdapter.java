/*
 * Shows one full-size image per gallery position, fetching each image on demand and caching it in
 * a DataArray owned by the hosting activity under IMAGE_ARRAY_KEY. getView shows a cached drawable
 * in a MultiTouchImageView and asks load for its neighbours, or shows a placeholder layout and
 * asks load for the position itself. load skips positions that are cached or already being
 * fetched. Its callbacks clear the in-flight flag, store the result, free images two positions
 * away, and then refresh the gallery or offer a retry once the gallery has settled on that
 * position.
 */
package com.ixmefen.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.ixmefen.api.FetchImage;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.app.ActivityManager.Activity;
import com.ixmefen.base.R;
import com.ixmefen.structure.ImageInfo;
import com.ixmefen.utility.DataArray;

import java.util.ArrayList;

public class ImageGalleryAdapter extends BaseAdapter
{
	/**
	 * Distance at which a successful load frees cached images. Neighbours are requested one step
	 * away, so a load at position 5 frees 3 and 7 and keeps 4 to 6.
	 */
	public static final int VALID_IMAGE_DISTANCE = 2;
	public static final int PRELOAD_DISTANCE = 1;
	public static final String IMAGE_ARRAY_KEY = ImageGalleryAdapter.class.getName();
	/**
	 * Milliseconds between checks of whether the gallery has settled on a loaded or failed
	 * position.
	 */
	public static final int REFRESH_DELAY = 300;
	
	/**
	 * Every position starts as not in flight. The flag list must stay the same length as
	 * imageInfos, because load indexes both lists by position.
	 */
	public ImageGalleryAdapter(ArrayList<ImageInfo> imageInfos)
	{
		m_imageInfos = imageInfos;
		
		m_imageLoadStates = new ArrayList<Boolean>();
		for(int i = 0; i < m_imageInfos.size(); i++)
		{
			m_imageLoadStates.add(new Boolean(false));
		}
	}
	
	private void load(final Activity activity, final int pos, final OneSwitchGallery gallery)
	{
		// A true flag means a fetch for this position is already running, so a second request is
		// dropped.
		if(!m_imageLoadStates.get(pos).booleanValue())
		{
			final DataArray images = activity.getImageArray(IMAGE_ARRAY_KEY);
			
			if(images.get(pos) == null)
			{
				// Set before the fetch starts so that getView calls made while it runs do not
				// start duplicates. Each callback below clears it.
				m_imageLoadStates.set(pos, true);
				ImageInfo info = m_imageInfos.get(pos);
				
				new FetchImage().execute(new TaskReceiverEx<Void, Drawable>()
				{
					@Override
					public Activity getActivity()
					{
						return activity;
					}
					
					@Override
					protected void doOnSucceededNoThrow(Drawable result)
					{
						super.doOnSucceededNoThrow(result);
						m_imageLoadStates.set(pos, false);
						
						images.set(pos, result);
						// The refresh waits while several positions are visible. With 4 and 5 on
						// screen during a swipe, a load for 5 rechecks every 300 ms until only 5
						// shows, then rebuilds the views. It gives up once 5 leaves the visible
						// range.
						gallery.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(gallery.getFirstVisiblePosition() == gallery.getLastVisiblePosition() && gallery.getFirstVisiblePosition() == pos)
								{
									notifyDataSetChanged();
								}
								else if(pos >= gallery.getFirstVisiblePosition() && pos <= gallery.getLastVisiblePosition())
								{
									gallery.postDelayed(this, REFRESH_DELAY);
								}
							}
						}, REFRESH_DELAY);
						
						// Frees the entries two positions away on both sides, bounded by 0 and
						// getCount().
						int prePos = pos - VALID_IMAGE_DISTANCE;
						if(prePos >= 0)
						{
							images.freeAt(prePos, true);
						}
						
						int nextPos = pos + VALID_IMAGE_DISTANCE;
						if(getCount() > nextPos)
						{
							images.freeAt(nextPos, true);
						}
					}
					
					@Override
					protected void doOnFailed()
					{
						super.doOnFailed();
						m_imageLoadStates.set(pos, false);
						// The retry dialog appears only once the gallery rests on the failed
						// position. Retry calls load again, which proceeds because the flag was
						// cleared above; Back leaves this activity.
						gallery.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(gallery.getFirstVisiblePosition() == gallery.getLastVisiblePosition() && gallery.getFirstVisiblePosition() == pos)
								{
									new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.load_image_failed_retry)).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											load(activity, pos, gallery);
										}
									}).setNegativeButton(gallery.getResources().getString(R.string.back), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											ActivityManager.getInstance().toPrevActivity(activity);
										}
									}).show();
								}
								else if(pos >= gallery.getFirstVisiblePosition() && pos <= gallery.getLastVisiblePosition())
								{
									gallery.postDelayed(this, REFRESH_DELAY);
								}
							}
						}, REFRESH_DELAY);
					}
					
					@Override
					protected void doOnCanceled()
					{
						super.doOnCanceled();
						// Clearing the flag lets the next getView for this position request it
						// again.
						m_imageLoadStates.set(pos, false);
					}
				}, info.m_thumbnailURI);
			}
		}
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as no positions.
		return m_imageInfos != null ? m_imageInfos.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// The position itself is the item; image data is looked up by position in the activity's
		// DataArray.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The parent must be a OneSwitchGallery whose context is an ActivityManager Activity;
		// anything else throws ClassCastException.
		OneSwitchGallery gallery = (OneSwitchGallery)parent;
		Context context = gallery.getContext();
		Activity activity = (Activity)context;
		DataArray images = activity.getImageArray(IMAGE_ARRAY_KEY);
		
		Drawable image = (Drawable)images.get(position);
		
		View ret = null;
		if(image != null)
		{
			MultiTouchImageView imageView = null;
			// convertView may be a placeholder layout from an earlier call. A failed cast, or a
			// null convertView, leads to a new view.
			try
			{
				imageView = (MultiTouchImageView)convertView;
			}
			catch(ClassCastException e)
			{
				imageView = null;
			}
			
			if(imageView == null)
			{
				imageView = new MultiTouchImageView(context);
			}
			imageView.setImageDrawable(image);
			
			ret = imageView;
			
			// Each loop runs exactly once, so this requests only position - 1 and position + 1,
			// where they exist.
			int prePos = position-1;
			if(prePos >= 0)
			{
				for(int i = prePos; i < position; i++)
				{
					load(activity, i, gallery);
				}
			}
			
			int nextPos = position+1;
			if(getCount() > nextPos)
			{
				for(int i = nextPos; i > position; i--)
				{
					load(activity, i, gallery);
				}
			}
		}
		else
		{
			RelativeLayout layout = null;
			try
			{
				layout = (RelativeLayout)convertView;
			}
			catch(ClassCastException e)
			{
				layout = null;
			}
			
			if(layout == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				layout = (RelativeLayout)inflater.inflate(R.layout.image_gallery_item, null);
			}
			
			ret = layout;				
			
			// The placeholder stays until a load succeeds and notifyDataSetChanged rebuilds the
			// view with the drawable.
			load(activity, position, gallery);
		}
		
		return ret;
	}
	
	private ArrayList<ImageInfo> m_imageInfos;
	/**
	 * In-flight flag per position, index-aligned with m_imageInfos.
	 */
	private ArrayList<Boolean> m_imageLoadStates;
}
