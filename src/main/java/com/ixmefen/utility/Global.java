/*
 * Gathers app-wide static state and helpers: one shared HTTP client, static slots and ID lists,
 * and PrivateStorge, which tracks whether external storage is mounted and builds every storage
 * path under it. StartWatchingExternalStorge must run first, because it sets the paths, registers
 * a receiver for mount and removal broadcasts and reads the current state. Until then, and while
 * storage is unavailable, Load, Save and DeleteFile silently do nothing. The version and number
 * helpers stand alone.
 */
package com.ixmefen.utility;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.format.DateFormat;

import com.ixmefen.structure.CommentInfo;
import com.ixmefen.structure.ImageInfo;
import com.ixmefen.user.User;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Global 
{
	/**
	 * One client for the whole process; its init must be called with a context before any request,
	 * because the constructor builds nothing.
	 */
	private static HttpClient s_HttpClient = new HttpClient();
	public  static HttpClient GetHttpClient(){ return s_HttpClient; }
	

	
	/**
	 * Static slots with no synchronization, and nothing in this class sets or clears them.
	 */
	public static ArrayList<ImageInfo>s_transferImageInfos;
	public static Drawable            s_transferImage;
	public static CommentInfo         s_transferCommentInfo;
	
	/**
	 * Plain LinkedLists shared by all callers without synchronization.
	 */
	public static LinkedList<Integer> s_digedCommentIDs = new LinkedList<Integer>();	
	public static LinkedList<Integer> s_digedImageIDs = new LinkedList<Integer>();
	
	//=================== TOOL ==========================
	public static class PrivateStorge
	{
		/**
		 * These two flags mirror the last state read by UpdateExternalStorgeState; both start
		 * false, so file methods do nothing until it has run.
		 */
		private static boolean s_bWriteable;
		private static boolean s_bAvailable;
		private static boolean s_bIsDirsCreated;
		
		/**
		 * Every absolute path starts null and is filled by SetPath.
		 */
		private static String s_strCameraPath;
		private static String s_strExternalStorgePath;
		private static String s_strImageCachePath;
		private static String s_strJsonCachePath;
		private static String s_strUserPath;	
		private static String s_strRootPath;
		
		/**
		 * These paths are relative to the external storage root; both caches and the user folder
		 * sit under the root folder.
		 */
		private final static String s_strCameraRelativePath     = "/dcim/camera";
		private final static String s_strRootRelativePath       = "/emulebase";
		private final static String s_strImageCacheRelativePath = "/emulebase/cache/image";
		private final static String s_strJsonCacheRelativePath  = "/emulebase/cache/json";
		private final static String s_strUserRelativePath       = "/emulebase/user";
		private static BroadcastReceiver s_ExternalStorgeBCReceiver;
		
		//==================Storge=======================
		public static String       File2String(File file){
			// Reads the whole file into one buffer sized from its length and decodes it as UTF-8;
			// it returns null on any exception except OutOfMemoryError, which is rethrown.
			String       re = null;
			InputStream  is = null;
			try{
				is = new FileInputStream(file);
				byte[]       buffer = new byte[(int)file.length()];
                int length = buffer.length;
                int pos = 0;
                int r;
                // read may return fewer bytes than requested, so the loop runs until the buffer is
                // full; if the file ends early, the unread tail stays as zero bytes.
                while(pos < length)
                {
                	r = is.read(buffer,pos,length-pos);
                	if(r == -1)
                		break;
                	pos += r;
                }
                
                re = new String(buffer,"UTF-8");
			}
			catch(OutOfMemoryError e)
			{
			    throw e;				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				re = null;
			}
			finally
			{
				if(is != null)
				{
					try{ is.close(); }catch(IOException e){ }
				}
			}
			
			return re;			
		}
		
		/**
		 * Returns null when storage is unavailable or the file does not exist; the file is not
		 * opened here.
		 */
		public static File Load(String file_path)
		{
			if(s_bAvailable)
			{
				File ret = new File(file_path);
				if(ret.exists())
					return ret;
			}
			return null;
		}
		
		/**
		 * Compresses the bitmap at quality 100 into the file; a failed write deletes the file, so
		 * no partial image is left behind.
		 */
		public static void        Save(String file_path, Bitmap bitmap, Bitmap.CompressFormat format){
			// The method returns without an error when storage is missing or read-only, so callers
			// cannot tell that a save was dropped.
			if(!s_bAvailable || !s_bWriteable)
				return;
			
			File        savefile = new File(file_path);
			try{	       			
				if(!savefile.exists())
					savefile.createNewFile();  
				FileOutputStream fileout = new FileOutputStream(savefile); 
		
				bitmap.compress(format, 100, fileout); 
				    
			    // Flush, and ensure the content is written out to output stream.	   
			    fileout.flush();
			    fileout.close();
			}
			catch(Exception e)
			{
				//若出现异常，删除这个文件
				savefile.delete();
				e.printStackTrace();
			}
		}
		
		/**
		 * Follows the same no-op and delete-on-failure rules as the bitmap save; FileWriter writes
		 * with the platform default charset.
		 */
		public static void        Save(String file_path, String content)
		{
			if(!s_bAvailable || !s_bWriteable)
				return;
			
			File savefile = new File(file_path);
			try{
				if(!savefile.exists())
					savefile.createNewFile();
	
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(savefile)); 
				bufferedWriter.write(content);
				bufferedWriter.close();
			}
			catch(Exception e)
			{
				//若出现异常，删除这个文件
				savefile.delete();
				e.printStackTrace();
			}		
		}
		
		/**
		 * Writes obj with Java serialization; obj and every object it reaches must be
		 * Serializable, or writeObject throws and the file is deleted.
		 */
		public static void        Save(String file_path, Serializable obj)
		{
			if(!s_bAvailable || !s_bWriteable)
				return;
			
			File savefile = new File(file_path);
			FileOutputStream     fos = null;
			try{
				if(!savefile.exists())
					savefile.createNewFile();
				
				fos = new FileOutputStream(savefile);
				ObjectOutputStream   oos = new ObjectOutputStream(fos);
				
				oos.writeObject(obj);
				oos.close();
			}
			catch(Exception e)
			{
				// The underlying stream is closed here because the ObjectOutputStream may not have
				// been created when the failure happened.
				if(fos != null)
				{
					try{ fos.close(); }catch(IOException ie){ }
				}
				//若出现异常，删除这个文件
				savefile.delete();
				e.printStackTrace();
			}		
		}
		
		/**
		 * Inserts a new JPEG row into the external image store and returns its content URI for the
		 * caller to write into; resolver.insert may return null.
		 */
		public static Uri createImageForStoreUri(ContentResolver resolver, String address, String fn)
		{
			ContentValues values           = new ContentValues(8);
			long          current_time     = System.currentTimeMillis();
			// The display name is the current time formatted with this pattern.
			String        name             = DateFormat.format("yyyy-MM-dd kk.mm.ss", current_time).toString();
			values.put(Images.Media.TITLE, address);
			values.put(Images.Media.DISPLAY_NAME, name);
			values.put(Images.Media.DESCRIPTION, fn);
			values.put(ImageColumns.DATE_TAKEN, current_time);
			values.put(ImageColumns.MIME_TYPE, "image/jpeg");
			values.put(ImageColumns.ORIENTATION, 0);

			// The bucket is tied to a fixed camera path string, not to s_strCameraPath; its id is
			// that string's hashCode, and its display name is "camera".
			File        basefile    = new File("/sdcard/dcim/camera");   
			String      base        = String.valueOf("/sdcard/dcim/camera".hashCode());
			String      bucket_name = basefile.getName().toLowerCase();
			values.put(ImageColumns.BUCKET_ID, base);
			values.put(ImageColumns.BUCKET_DISPLAY_NAME, bucket_name);	
	
			return resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		
		//===================Delete=========================
		public static void        DeleteFile(String file_path)
		{
			// The call is ignored while storage is unavailable or read-only; File.delete reports
			// failure only through its return value, which is not read.
			if(!s_bAvailable || !s_bWriteable)
				return;
			
			File file = new File(file_path);
	        file.delete();			
		}
		
		/**
		 * Deletes the files directly inside the image and JSON cache folders; non-empty subfolders
		 * stay, and the storage flags are not checked. SetPath must have run first, because new
		 * File throws on a null path.
		 */
		public static void        DeleteAllCacheFile(){
			{
				File cache_path = new File(GetImageCachePath());
				if(cache_path.exists())
				{
					File []files = cache_path.listFiles();
					if(files != null)
					{
						for(int i=0; i<files.length; i++)
						{
							files[i].delete();
						}	
					}			
				}
			}
			
			{
				File cache_path = new File(GetJsonCachePath());
				if(cache_path.exists())
				{
					File []files = cache_path.listFiles();
					if(files != null)
					{
						for(int i=0; i<files.length; i++)
						{
							files[i].delete();
						}	
					}			
				}
			}
		}
		
		//===============Path========================
		public static void        StartWatchingExternalStorge(Context context)
		{	
			// SetPath must come before the first state update, because CreateDirs reads these
			// paths.
			SetPath();
			
			s_ExternalStorgeBCReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) {
					UpdateExternalStorgeState();
				}
			};		
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addDataScheme("file");
			// The "file" scheme is needed because media broadcasts carry the mount point as a file
			// URI; without it, the filter matches no broadcast.
			context.registerReceiver(s_ExternalStorgeBCReceiver, filter);    					
			
			// The current state is read now, because no broadcast arrives for storage that is
			// already mounted.
			UpdateExternalStorgeState();
		}
		
		public static void        StopWatchingExternalStorge(Context context)
		{
			 // Calling this without an earlier start, or calling it twice, makes
			 // unregisterReceiver throw.
			 context.unregisterReceiver(s_ExternalStorgeBCReceiver);
		}
		
		private static void       UpdateExternalStorgeState()
		{
			// A mounted state gives read and write access, a read-only mount gives read access
			// only, and any other state, such as removed or unmounted, gives neither.
			String state = Environment.getExternalStorageState();
			
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				//外置储存已经插入，并可读写 
				s_bWriteable = true;
				s_bAvailable = true;
				
				// The directories are made only on the first writable mount; if they are deleted
				// later, they are not recreated here.
				if(!s_bIsDirsCreated)
					CreateDirs();                
		    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    	//只读 
		    	s_bAvailable = true;
		    	s_bWriteable = false;
		    } else {
		    	//拔出等，不可读写
		    	s_bWriteable = false;
		    	s_bAvailable = false;
		    }
		}

		public static void        SetPath(){
			// Every path is built from the storage root as read now; a different root afterwards
			// needs another call.
			s_strExternalStorgePath = Environment.getExternalStorageDirectory().getPath();
			s_strImageCachePath     = s_strExternalStorgePath + s_strImageCacheRelativePath;
			s_strJsonCachePath      = s_strExternalStorgePath + s_strJsonCacheRelativePath;
			s_strUserPath           = s_strExternalStorgePath + s_strUserRelativePath;
			s_strRootPath           = s_strExternalStorgePath + s_strRootRelativePath;
			s_strCameraPath         = s_strExternalStorgePath + s_strCameraRelativePath;
		}
				
		/**
		 * mkdirs also creates the root folder as the parent of the cache and user folders; the
		 * flag is set whatever mkdirs returns.
		 */
		public static void        CreateDirs(){
			File cache_path;
			
			cache_path = new File(s_strImageCachePath);
			if(!cache_path.exists())
				cache_path.mkdirs();	
			
			cache_path = new File(s_strJsonCachePath);
			if(!cache_path.exists())
				cache_path.mkdirs();
			
			cache_path = new File(s_strUserPath);
			if(!cache_path.exists())
				cache_path.mkdirs();
			
			//相机目录
			cache_path = new File(s_strCameraPath);
			if(!cache_path.exists())
				cache_path.mkdirs();
			
			s_bIsDirsCreated = true;
		}
		
		public static String      GetRootPath(){return s_strRootPath;}
		public static String      GetImageCachePath(){return s_strImageCachePath;}
		public static String      GetJsonCachePath(){return s_strJsonCachePath;}
		public static String      GetUserPath(){return s_strUserPath;}
		/**
		 * These derived paths name files or folders under the user and root folders; each one
		 * starts with "null" if SetPath has not run.
		 */
		public static String      GetUserCookiePath(){return GetUserPath() + "/cookie";}
		public static String      GetLastUserPath(){return GetUserPath() + "/last";}
		public static String      GetPlayedListCachePath(){return GetRootPath() + "/played";}
		public static String      GetPlayedVideoListCachePath(){return GetRootPath() + "/played_video";}
		/**
		 * When a user is signed in, played lists are kept per user; otherwise the shared files
		 * under the root folder are used.
		 */
		public static String      GetUserPlayedListCachePath(){return (User.getInstance().isActive()) ? (GetActiveUserPath() + "/played") : GetPlayedListCachePath();}
		public static String      GetUserPlayedVideoListCachePath(){return (User.getInstance().isActive()) ? (GetActiveUserPath() + "/played_video") : GetPlayedVideoListCachePath();}
		/**
		 * Each user's folder is named by the hashCode of the lowercased sign-in name, so names
		 * that differ only in case share one folder; it is created on first request, even while
		 * storage is unavailable.
		 */
		public static String      GetActiveUserPath(){
			String path = GetRootPath() + "/" + String.valueOf(User.getInstance().getSignInName().toLowerCase().hashCode());
			File   dir  = new File(path);
			if(!dir.exists())
			{
				dir.mkdirs();
			}
			return path;
		}
		public static String      GetAPIURLSetPath(){return GetRootPath() + "/api";}
		public static String      GetNewVersionTempPath(){return GetRootPath() + "/temp";}
		public static String      GetCameraPath(){return s_strCameraPath;}
		public static String      GetRegistrationIDPath(){return GetRootPath() + "/registration_id";}
	}

	//==================Global Helper Function=======================
	public static String getAppVersionName(Context context) 
	{
		// Returns "" when the package lookup fails or the version name is missing or empty.
		String version = "";
		try 
		{
		    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    version = pi.versionName;
		    if (version == null || version.length() <= 0) {
		        return "";
		    }
		} 
		catch (Exception e) {
		}
		return version;
	}
	
	public static int getAppVersionCode(Context context) 
	{
		// A result of -1 means the package lookup failed.
		int code = -1;
		try 
		{
		    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    code = pi.versionCode;
		} 
		catch (Exception e) {
		}
		return code;
	}
	
	public static boolean isNumeric(String str){
	    // The pattern must match the whole string with zero or more digits, so "" counts as
	    // numeric while "-1" and "1.5" do not; a null str throws NullPointerException.
	    Pattern pattern = Pattern.compile("[0-9]*");
	    Matcher isNum = pattern.matcher(str);
	    if( !isNum.matches() ){
	        return false;
	    }
	    return true;
	}
	
}
