/*
 * Loads an avatar as a Drawable on a worker thread. It first tries the bitmap cache, keyed by the
 * URL, and otherwise downloads over HTTP, saving a downloaded bitmap back to the cache as JPEG. A
 * null, empty or literal "null" URL yields the default avatar instead.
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

/**
 * 本类是返回图片对应的Drawable
 * 异步根据头像地址获取图片的动作在本类中实现，在本类的onSucceeded()
 * 函数中显示图片到界面上(由TaskReceiver实现)
 * 
 * @params String 此参数为图片URL的地址
 * @params Void 此参数不使用
 * @params Drawable 此参数为返回值，为Drawable
 * 
 */
public class FetchAvatar extends AsyncTask<String,Void,Drawable> {

	@Override
	protected String getClassName() {
		return FetchAvatar.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return String.class.getName();
	}

	
	@Override
	protected Drawable doInBackground(String url) {
		Drawable result = null;
		if( url==null || url.length()==0 || url.equals("null") ){
    		// The default avatar is produced by a task posted to the UI handler, and its value is
    		// taken with blockGet.
    		UIThreadTasks.GetDefaultAvatar task = new UIThreadTasks.GetDefaultAvatar();
			ActivityManager.getInstance().getHandler().post(task);
			return task.blockGet();
		}
		
		Bitmap bitmap = IOCache.loadBitmap(url);		
		if(null == bitmap){
			HttpResponse rsp = HttpWorker.Execute("GET", url, false);
			if(rsp!=null){
				bitmap = HttpWorker.HttpResponseToAvatar(rsp);
				if(null != bitmap){
					IOCache.saveBitmap(url, bitmap, Bitmap.CompressFormat.JPEG);					
				}										
			}
		}
		if( bitmap != null ){
			// If both the cache and the download fail, the result stays null, which AsyncTask
			// reports through onFailed.
			result = new BitmapDrawable(bitmap);
		}
    	return result;
	}

	
}
