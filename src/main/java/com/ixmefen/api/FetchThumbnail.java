/*
 * Produces a thumbnail drawable for a URI and size. With no usable URI it uses a placeholder built
 * on the UI thread. Otherwise it reads a bitmap from the cache, downloads and caches it on a miss,
 * and wraps it in a BitmapDrawable; it returns null when nothing could be loaded.
 */
package com.ixmefen.api;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixmefen.app.ActivityManager;
import com.ixmefen.utility.HttpWorker;
import com.ixmefen.utility.IOCache;
import com.ixmefen.utility.UIThreadTasks;

import org.apache.http.HttpResponse;

public class FetchThumbnail extends AsyncTask<ThumbnailParam, Void, Drawable>
{
    public static final String THUMBNAIL_KEY_FORMAT = "%s_%dx%d";
	
	@Override
	protected String getClassName() {
		return FetchThumbnail.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return String.class.getName();
	}
	
	@Override
    protected Drawable doInBackground(ThumbnailParam param)
    {
		Bitmap b = null;
		if (param.m_thumbnailURI == null || param.m_thumbnailURI.length() == 0 || param.m_thumbnailURI.equals("null"))
		{
		    // the default thumbnail has to be created on the UI thread
		    UIThreadTasks.GetDefaultThumbnail task = new UIThreadTasks.GetDefaultThumbnail(param.m_width == param.m_height);
		    ActivityManager.getInstance().getHandler().post(task);
		    return task.blockGet();
		}
		else
		{
	        // Slashes become underscores so the key holds no path separators; "a/b.jpg" at 120x90
	        // gives "a_b.jpg_120x90".
	        String cacheKey = String.format(THUMBNAIL_KEY_FORMAT, param.m_thumbnailURI.replace('/', '_'), param.m_width, param.m_height);
	        
	        b = IOCache.loadBitmap(cacheKey);
	        if (b == null)
	        {
	            String url = URLBuilder.buildThumbnailURL(param.m_thumbnailURI, param.m_width, param.m_height);
	            HttpResponse response = HttpWorker.Execute("GET", url, URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.THUMBNAIL_URL_FORMAT]);
	            if (response != null)
	            {
	            	// Square sizes pass true, the same flag the placeholder task receives.
	            	b = HttpWorker.HttpResponseToBitmap(response, param.m_width == param.m_height);
	            	if (b != null)
	            	{
	            		// Only bitmaps that decoded are cached, and they are stored as JPEG.
	            		IOCache.saveBitmap(cacheKey, b, Bitmap.CompressFormat.JPEG);
	            	}
	            }
	        }
			return b != null ? new BitmapDrawable(b) : null;
		}
    }
}
