/*
 * Keeps three kinds of cache in private storage: JSON strings that expire ten minutes after their
 * file was last written, bitmaps stored under a .jpg suffix, and two capped lists of played items.
 * The played lists live in StringListCache objects that PlayedListCacheManager holds through soft
 * references. It loads each list from a per-user file or an anonymous one, depending on whether
 * User reports an active user. The single manager registers as a User activity listener when the
 * class is initialised, and it drops both lists whenever that state changes, so the next lookup
 * reloads from the matching file.
 */
package com.ixmefen.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixmefen.user.User;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.TreeSet;

public class IOCache {
	private IOCache() {
	}
	
	/**
	 * 10 * 60 * 1000 ms = 600000 ms; a file last written 9 minutes ago is still served, while one
	 * written 11 minutes ago makes loadJSONString return null, and the file is not deleted.
	 */
	public final static int JSON_EXPIRATION = 10 * 60 * 1000;
	public final static String JSON_EXT = ".json";

	public static String loadJSONString(String fileName) {
		
		File cacheFile = Global.PrivateStorge.Load(buildJSONFileName(fileName));
		if (null != cacheFile 
				&& System.currentTimeMillis() - cacheFile.lastModified() < JSON_EXPIRATION) 
		{
			return Global.PrivateStorge.File2String(cacheFile);
		}
		
		return null;
	}
	
	public static boolean saveJSONString(String fileName, String jsonString) {
		// Always reports true, because the result of the write is not checked here.
		Global.PrivateStorge.Save(buildJSONFileName(fileName), jsonString);
		return true;
	}
	
	public static String buildJSONFileName(String fileName) {
		// E.g. "feed" becomes the JSON cache directory followed by "/feed.json".
		return new StringBuffer()
		.append(Global.PrivateStorge.GetJsonCachePath())
		.append("/")
		.append(fileName)
		.append(JSON_EXT)
		.toString();
	}
	
	public final static String BITMAP_EXT = ".jpg";

	public static Bitmap loadBitmap(String fileName) {
		
		File cacheFile = Global.PrivateStorge.Load(buildBitmapFileName(fileName));
		
		if (null != cacheFile) {
			Bitmap bitmap = null;

			try {
				// Returns null when the file is absent or reading throws, and decodeStream may
				// also return null for undecodable data; an OutOfMemoryError propagates to the
				// caller.
				InputStream inStream = new BufferedInputStream(new FileInputStream(cacheFile));
				bitmap = BitmapFactory.decodeStream(inStream);
				inStream.close();
				return bitmap;
			} catch (OutOfMemoryError e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static boolean saveBitmap(String fileName, Bitmap bitmap, Bitmap.CompressFormat format) {
		Global.PrivateStorge.Save(buildBitmapFileName(fileName), bitmap, format);
		return true;
	}
	
	public static String buildBitmapFileName(String fileName) {
		return new StringBuffer()
		.append(Global.PrivateStorge.GetImageCachePath())
		.append("/")
		.append(fileName)
		.append(BITMAP_EXT)
		.toString();
	}
	
	///////////////////////////////////////
	private final static class StringListCache {
		/**
		 * Insertion-ordered history, oldest first, and the form written to disk; m_strSet mirrors
		 * it for contains checks, so every change must update both.
		 */
		private LinkedList<String> m_strList;
		private TreeSet<String> m_strSet = new TreeSet<String>();
		
		@SuppressWarnings("unchecked")
		public StringListCache(final String filePath) {
			// A missing or unreadable file, or one holding another type, leaves an empty list and
			// an empty set.
			try {
				FileInputStream fileInputStream = new FileInputStream(filePath);
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
			    m_strList = (LinkedList<String>)objectInputStream.readObject();
			    m_strSet.addAll(m_strList);
			    fileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				m_strList = new LinkedList<String>();
			}
		}
		
	    public final synchronized boolean contains(final String strItem) {
	    	return m_strSet.contains(strItem);
	    }
	    
	    public final static int MAX_COUNT = 100;
	    /**
	     * A duplicate is ignored and nothing is written. A new item is appended and the whole list
	     * is rewritten to filePath, so a failed write still leaves the item in memory. Always
	     * returns true.
	     */
	    public final synchronized boolean save(final String strItem, final String filePath) {
	    	if (!contains(strItem)) {
	    		// At the cap of 100 items, deleteCount is 100 - 100 + 1 = 1, so the oldest entry
	    		// leaves both the list and the set before the new one is added, and the size stays
	    		// at 100.
	    		if (m_strList.size() >= MAX_COUNT) {
	    			final int deleteCount = MAX_COUNT - m_strList.size() + 1;
	    			for (int i = 0; i < deleteCount; ++i) {
	    				m_strSet.remove(m_strList.remove());
	    			}
	    		}
	    		m_strList.add(strItem);
	    		m_strSet.add(strItem);
	    		
	    		try {
	    			FileOutputStream fileOutputStream = new FileOutputStream(filePath);
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
					objectOutputStream.writeObject(m_strList);
					objectOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	return true;
	    }
	}
	
	private static class PlayedListCacheManager implements User.OnActivityListener {
		public PlayedListCacheManager() {
			User.getInstance().addActivityListener(this);
		}
		
		/**
		 * Both caches are cleared whatever isActive is, so each getter then reloads from the
		 * per-user or anonymous file that matches the new state.
		 */
		public void onActivityChanged(boolean isActive) {
			if (null != m_playedListCacheReference) {
				m_playedListCacheReference.clear();
				m_playedListCacheReference = null;
			}
			
			if (null != m_playedVideoListCacheReference) {
				m_playedVideoListCacheReference.clear();
				m_playedVideoListCacheReference = null;
			}
		}
		
		private SoftReference<StringListCache> m_playedListCacheReference;
		public StringListCache getPlayedListCache() {
			StringListCache result = null;
			// The garbage collector may clear the soft reference, and in that case the list is
			// read again from disk.
			if (null != m_playedListCacheReference) {
				result = m_playedListCacheReference.get();
			}
			if (null == result) {
				if (User.getInstance().isActive()) {
					result = new StringListCache(Global.PrivateStorge.GetUserPlayedListCachePath());
				} else {
					result = new StringListCache(Global.PrivateStorge.GetPlayedListCachePath());
				}
				m_playedListCacheReference = new SoftReference<StringListCache>(result);
			}
			return result;
		}
		
		private SoftReference<StringListCache> m_playedVideoListCacheReference;
		public StringListCache getPlayedVideoListCache() {
			StringListCache result = null;
			if (null != m_playedVideoListCacheReference) {
				result = m_playedVideoListCacheReference.get();
			}
			if (null == result) {
				if (User.getInstance().isActive()) {
					result = new StringListCache(Global.PrivateStorge.GetUserPlayedVideoListCachePath());
				} else {
					result = new StringListCache(Global.PrivateStorge.GetPlayedVideoListCachePath());
				}
				m_playedVideoListCacheReference = new SoftReference<StringListCache>(result);
			}
			return result;
		}
		
		/**
		 * The file is chosen by the same User.isActive test that getPlayedListCache uses when it
		 * loads the list.
		 */
		public boolean savePlayed(final String strItem) {
			if (User.getInstance().isActive()) {
				return getPlayedListCache().save(strItem, Global.PrivateStorge.GetUserPlayedListCachePath());
			} else {
				return getPlayedListCache().save(strItem, Global.PrivateStorge.GetPlayedListCachePath());
			}
		}
		
		public boolean savePlayedVideo(final String strItem) {
			if (User.getInstance().isActive()) {
				return getPlayedVideoListCache().save(strItem, Global.PrivateStorge.GetUserPlayedVideoListCachePath());
			} else {
				return getPlayedVideoListCache().save(strItem, Global.PrivateStorge.GetPlayedVideoListCachePath());
			}
		}
	}
	
	/**
	 * Created during class initialisation, so the listener is registered the first time IOCache is
	 * used.
	 */
	private static PlayedListCacheManager s_playedCacheManager = new PlayedListCacheManager();
	
    public static boolean isPlayed(final String strItem) {
    	return s_playedCacheManager.getPlayedListCache().contains(strItem);
    }
    
    public static boolean isPlayedVideo(final String strItem) {
    	return s_playedCacheManager.getPlayedVideoListCache().contains(strItem);
    }
    
    public static boolean savePlayed(final String strItem) {
    	return s_playedCacheManager.savePlayed(strItem);
    }
    
    public static boolean savePlayedVideo(final String strItem) {
    	return s_playedCacheManager.savePlayedVideo(strItem);
    }
}
