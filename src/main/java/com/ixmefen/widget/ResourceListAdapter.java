/*
 * Binds a list of EntryTrimmedInfo entries into reusable ResourceItem rows of a
 * ListLikeLinearLayout, and opens an EntryActivity when a row is tapped. Row text is filled
 * through a Wrapper subclass, and thumbnails come from a DataArray that the hosting activity keeps
 * under m_imageArrayKey, indexed by row position. A missing thumbnail is fetched only if its row
 * is still visible after THUMBNAIL_LOAD_DELAY; per-position flags stop duplicate requests, and
 * running fetches are kept so they can be cancelled. setResourceArray must give a non-null list
 * before getView is called.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmefen.api.FetchThumbnail;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.ThumbnailParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.EntryActivity;
import com.ixmefen.base.R;
import com.ixmefen.structure.EntryTrimmedInfo;
import com.ixmefen.utility.DataArray;

import java.util.ArrayList;
import java.util.LinkedList;

public class ResourceListAdapter extends ListLikeLinearLayout.Adapter {

	/**
	 * Passed in this order (pressed, focused, normal) to BackgroundFactory.CreateIndicatorBtnBkg
	 * to build each new row's background with a right-side arrow.
	 */
	public static final int[] INDICATORS = {
		R.drawable.arrow_right_pressed,
		R.drawable.arrow_right_focus,
		R.drawable.arrow_right
	};
	
	/**
	 * Size copied into every ThumbnailParam request.
	 */
	public static final int ITEM_THUMBNAIL_WIDTH = 140;
	public static final int ITEM_THUMBNAIL_HEIGHT = 200;	
	public static final int CATALOG_MAX_LENGTH = 3;
	/**
	 * A row that leaves the visible range during this wait fetches nothing and has its flag
	 * cleared.
	 */
	public static final int THUMBNAIL_LOAD_DELAY = 500;//millisecond
	
	public ResourceListAdapter(){
	}
	
	/**
	 * This name is used only for entries whose own catalog list is null or empty.
	 */
	public ResourceListAdapter(String catalogName){
		m_catalogName = catalogName;
	}
	
	/**
	 * The field is set to null before the loop, so a doOnCanceled callback that runs during
	 * cancel() finds null and does not remove from the list being iterated. The next fetch creates
	 * a fresh list.
	 */
	public void cancelAllFetchThumbnails(){
		if (m_penddingTasks != null) {
			LinkedList<FetchThumbnail> tasks = m_penddingTasks;
			m_penddingTasks = null;
			for (FetchThumbnail task : tasks) {
				task.cancel();
			}
			tasks.clear();
		}
	}
	
	/**
	 * Successful fetches after this are neither stored in the image array nor redrawn. Nothing in
	 * this class turns caching back on.
	 */
	public void noCacheThumbnail(){
		m_cacheThumbnail = false;
	}
	
	/**
	 * Passing the same list instance does nothing, even with a new key. A new list drops the load
	 * flags, and delayed runnables that captured the old flags see the change and skip their
	 * fetch.
	 */
	public void setResourceArray(ArrayList<EntryTrimmedInfo> resources, String imageArrayKey){
		if (m_resources != resources) {
			cancelAllFetchThumbnails();
			
			m_resources = resources;
			m_thumbnailLoadStates = null;
			m_imageArrayKey = imageArrayKey;
		}
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows.
		return m_resources != null? m_resources.size() : 0;
	}

	/**
	 * A row is reused only if it is a ResourceItem; otherwise a new one is built with its
	 * background and click handler. The handler reads the position from the view tag at click
	 * time, so a recycled row opens the entry it currently shows. The title falls back from
	 * m_cname to m_ename to the id as text, so an entry with both names empty and id 42 gets "42".
	 */
	@Override
	public View getView(final int pos, View reused, final ListLikeLinearLayout resouceList) {		
		ResourceItem item = null;
		try {
			// A null reused view casts without error and also leads to a new row.
			item = (ResourceItem)reused;
		} catch (ClassCastException e) {
			item = null;
		}
		if (item == null) {
			final Context context = resouceList.getContext();
			item = new ResourceItem(context);
			item.findViewById(R.id.item).setBackgroundDrawable(
					BackgroundFactory.CreateIndicatorBtnBkg(
							context, null, INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
			item.findViewById(R.id.item).setOnClickListener(new View.OnClickListener(){
				public void onClick(final View view){
					CaptionActivity captionActivity = (CaptionActivity)context;
					Intent intent = new Intent(captionActivity, EntryActivity.class);					
					int pos = (Integer)view.getTag();
					EntryTrimmedInfo info =  m_resources.get(pos);
					if (info.m_cname != null && info.m_cname.length() > 0) {
						intent.putExtra("titleText", info.m_cname);
					}else if (info.m_ename != null && info.m_ename.length() > 0){
						intent.putExtra("titleText", info.m_ename);
					}else{						
						intent.putExtra("titleText", String.valueOf(info.m_id));
					}
					intent.putExtra("backText", captionActivity.getCaptionTitle());
					intent.putExtra("entryID", info.m_id);
					ActivityManager.getInstance().toNextActivity(captionActivity, intent);
				}
			});
		}
		// pos must be below getCount(), and m_resources must be non-null here.
		final EntryTrimmedInfo info = m_resources.get(pos);		
		final Resources resources = item.getResources();
		// Updated on every bind so the click handler of a recycled row reads the current position.
		item.findViewById(R.id.item).setTag(new Integer(pos));
		
		Wrapper wrapper;
		// The two Wrapper variants differ only in the catalog name given to createOptionalStrings:
		// the adapter's fallback name, or the entry's last catalog.
		if (info.m_catalogs == null || info.m_catalogs.isEmpty()) {	
			assert(m_catalogName != null && m_catalogName.length() > 0);
			wrapper = new Wrapper(item){
				protected void attachFirstAndSecondInfo(EntryTrimmedInfo info){
					ArrayList<String> texts = EntryTrimmedInfo.createOptionalStrings(
							info, m_catalogName, resources);
					
					// If fewer than two strings come back, the missing lines are blanked so text
					// from a recycled row does not remain.
					try {
						m_firstTextView.setText(texts.get(0));
					} catch (IndexOutOfBoundsException e) {
						m_firstTextView.setText("");
					}
					
					try {
						m_secondTextView.setText(texts.get(1));
					} catch (IndexOutOfBoundsException e) {
						m_secondTextView.setText("");
					}
				}
			};
		}else{
			// Same last catalog that attachInfo shows in the catalog text.
			final String catalogName = info.m_catalogs.get(info.m_catalogs.size() - 1).m_name;
			wrapper = new Wrapper(item){
				protected void attachFirstAndSecondInfo(EntryTrimmedInfo info){
					ArrayList<String> texts = EntryTrimmedInfo.createOptionalStrings(
							info, catalogName, resources);
					
					try {
						m_firstTextView.setText(texts.get(0));
					} catch (IndexOutOfBoundsException e) {
						m_firstTextView.setText("");
					}
					
					try {
						m_secondTextView.setText(texts.get(1));
					} catch (IndexOutOfBoundsException e) {
						m_secondTextView.setText("");
					}
				}
			};
		}
		wrapper.attachInfo(info);
		
		// The list's context must be an ActivityManager.Activity; the cast fails otherwise.
		final ActivityManager.Activity activity = (ActivityManager.Activity) resouceList.getContext();
		final DataArray images = activity.getImageArray(m_imageArrayKey);
		
		// thumbnail
		Drawable drawable = (Drawable)images.get(pos);
		if (drawable == null) {
			// The placeholder replaces whatever image a recycled row last showed.
			wrapper.m_thumbnailImageView.setImageResource(R.drawable.default_image);
			//load the thumbnail
			if (m_thumbnailLoadStates == null) {
				m_thumbnailLoadStates = new ArrayList<Boolean>();
			}
			// Grows the flag list with false up to pos. For example, size 3 and pos 5 give count
			// 3, which adds indices 3, 4 and 5.
			if (m_thumbnailLoadStates.size() <= pos) {
				final int count = pos - m_thumbnailLoadStates.size() + 1;
				for (int i = 0; i < count; ++i) {
					m_thumbnailLoadStates.add(Boolean.valueOf(false));
				}
			}
			// True means a fetch is scheduled or running for this position, so rebinding the row
			// meanwhile starts nothing new.
			if (!m_thumbnailLoadStates.get(pos).booleanValue()) {
				m_thumbnailLoadStates.set(pos, Boolean.valueOf(true));
				final ThumbnailParam param = new ThumbnailParam();
				param.m_thumbnailURI = info.m_thumbnailURI;
				param.m_width = ITEM_THUMBNAIL_WIDTH;
				param.m_height = ITEM_THUMBNAIL_HEIGHT;
				// Captured so the runnable can tell whether setResourceArray replaced the flags
				// during the delay.
				final ArrayList<Boolean> loadStates = m_thumbnailLoadStates;
				resouceList.postDelayed(new Runnable(){
					public void run(){
						// Rows scrolled out of view during the delay are reset to false, so their
						// next bind tries again. A row of a resource array replaced during the
						// delay is only reset in its own states and fetches nothing.
						if (loadStates == m_thumbnailLoadStates &&
								resouceList.getFirstVisiblePosition() <= pos &&
								resouceList.getLastVisiblePosition() >= pos) {
							// The task is added to m_penddingTasks after execute, so
							// cancelAllFetchThumbnails can reach it.
							final FetchThumbnail task = new FetchThumbnail();
							task.execute(new TaskReceiverEx<Void, Drawable>(){
								public ActivityManager.Activity getActivity(){
									return activity; 
								}
								// Clearing the flag lets the position fetch again if its image is
								// later dropped. While caching is on, the drawable is stored and
								// the row rebuilt, and that bind then finds it in the array.
								protected void doOnSucceededNoThrow(Drawable result){
									super.doOnSucceededNoThrow(result);
									if (m_penddingTasks != null) {
										m_penddingTasks.remove(task);
									}
									m_thumbnailLoadStates.set(pos, Boolean.valueOf(false));
									if (m_cacheThumbnail) {
										images.set(pos, result);
										resouceList.updateAt(pos);
									}
								}
								// The flag is cleared, so the next bind of this row tries again.
								protected void doOnFailed(){
									super.doOnFailed();
									if (m_penddingTasks != null) {
										m_penddingTasks.remove(task);
									}	
									m_thumbnailLoadStates.set(pos, Boolean.valueOf(false));
								}
								protected void doOnCanceled(){
									super.doOnCanceled();
									if (m_penddingTasks != null) {
										m_penddingTasks.remove(task);
									}	
									m_thumbnailLoadStates.set(pos, Boolean.valueOf(false));
								}
							}, param);
							// Created lazily, and again after cancelAllFetchThumbnails has set it
							// to null.
							if (m_penddingTasks == null) {
								m_penddingTasks = new LinkedList<FetchThumbnail>();
							}	
							m_penddingTasks.add(task);							
						}else{
							loadStates.set(pos, Boolean.valueOf(false));
						}
					}
				}, THUMBNAIL_LOAD_DELAY);
			}
		}else{
			// A drawable already in the array is shown without any fetch.
			wrapper.m_thumbnailImageView.setImageDrawable(drawable);
		}
		
		return item;
	}
	
	/**
	 * Looks up a row's child views once per bind. attachInfo fills the catalog, name, rating and
	 * play label, then hands the two optional text lines to the subclass.
	 */
	abstract static class Wrapper{
		protected abstract void attachFirstAndSecondInfo(EntryTrimmedInfo info);
		
		public Wrapper(View resource){
			m_thumbnailImageView = (ImageView)resource.findViewById(R.id.thumbnail);
			m_catalogTextView = (TextView)resource.findViewById(R.id.catalog_text);
			m_nameTextView = (TextView)resource.findViewById(R.id.name_text);
			m_ratingTextView = (TextView)resource.findViewById(R.id.rating_text);
			m_ratingLimitTextView = (TextView)resource.findViewById(R.id.rating_limit_text);
			
			m_firstTextView = (TextView)resource.findViewById(R.id.first_text);
			m_secondTextView = (TextView)resource.findViewById(R.id.second_text);
			
			m_playLabel = resource.findViewById(R.id.play_label);
		}
		
		public void attachInfo(EntryTrimmedInfo info){
			if (info.m_catalogs == null || info.m_catalogs.isEmpty()) {
				m_catalogTextView.setText("");								
			}else{
				// Shows the last catalog in the entry's list.
				m_catalogTextView.setText(info.m_catalogs.get(info.m_catalogs.size() - 1).m_name);
			}
			if (info.m_cname != null && info.m_cname.length() > 0) {
				m_nameTextView.setText(info.m_cname);
			}else if (info.m_ename != null && info.m_ename.length() > 0){
				m_nameTextView.setText(info.m_ename);
			}else{					
				m_nameTextView.setText(String.valueOf(info.m_id));
			}
		
			// Only a rating above zero is shown. For example, 8.46 is formatted as "8.5"; 0 hides
			// both the rating and its limit text.
			if (Float.compare(info.m_rating, 0.0f) > 0) {
				m_ratingTextView.setVisibility(View.VISIBLE);
				m_ratingLimitTextView.setVisibility(View.VISIBLE);
				m_ratingTextView.setText(String.format("%01.1f", info.m_rating));
			}else{
				m_ratingTextView.setVisibility(View.GONE);
				m_ratingLimitTextView.setVisibility(View.GONE);
			}

			if (info.m_canPlay) {
				m_playLabel.setVisibility(View.VISIBLE);
			}else{
				m_playLabel.setVisibility(View.GONE);
			}
			attachFirstAndSecondInfo(info);
		}
		
		public ImageView m_thumbnailImageView;
		private TextView m_catalogTextView;
		private TextView m_nameTextView;
		private TextView m_ratingTextView;
		private TextView m_ratingLimitTextView;
		
		protected TextView m_firstTextView;
		protected TextView m_secondTextView;
		
		private View m_playLabel;
	};
	
	//members
	private ArrayList<EntryTrimmedInfo> m_resources;
	/**
	 * One flag per position, or null until the first missing thumbnail; setResourceArray resets it
	 * to null.
	 */
	private ArrayList<Boolean> m_thumbnailLoadStates;
	private String m_imageArrayKey;
	/**
	 * Fetches that have been started and have not yet reported back, or null when none have been
	 * started since the last cancel.
	 */
	private LinkedList<FetchThumbnail> m_penddingTasks;
	
    /**
     * Cleared by noCacheThumbnail; checked when each fetch succeeds.
     */
    private boolean m_cacheThumbnail = true;
    private String m_catalogName;	
}
