/*
 * Deletes every file in the image cache and JSON cache directories on a worker thread. After each
 * attempt it publishes a pair of the deleted count and the total count. The result is true only
 * when every listed file was deleted.
 */
package com.ixmefen.api;

import android.util.Pair;

import com.ixmefen.utility.Global;

import java.io.File;

public class DeleteAllCacheFile extends AsyncTask<Void,Pair<Integer,Integer> ,Boolean> {

	@Override
	protected Boolean doInBackground(Void param) {
        File JsonDir,ImageDir;
        File[] JsonFiles=null,ImageFiles=null;
        boolean bResult =false;
        int counter = 0,DeletedFilesNum =0,TotalFileNum = 0;
        ImageDir = new File (Global.PrivateStorge.GetImageCachePath());
        // A missing directory, or a SecurityException while listing it, leaves its array null, so
        // that directory adds nothing to the total.
        if (ImageDir.exists()){
        	try{
        		ImageFiles = ImageDir.listFiles();
	        }catch(SecurityException e){        		
	        }
        }	
        JsonDir = new File (Global.PrivateStorge.GetJsonCachePath());  
	    if (JsonDir.exists()){       
	       	 try{
	        		JsonFiles =JsonDir.listFiles();	        	
		        }catch(SecurityException e){        		
		        }
		}	
	    // The total is counted before any deletion so every progress pair shares a fixed
	    // denominator; for example, 3 images and 2 JSON files give a total of 5.
	    if ( null != ImageFiles ) {TotalFileNum += ImageFiles.length;}
	    if ( null != JsonFiles ) {TotalFileNum += JsonFiles.length;}
	    
        if ( null != ImageFiles ) {
    		for ( counter = 0; counter<ImageFiles.length; counter++) {
    			try{
    				if (ImageFiles[counter].delete()) DeletedFilesNum ++;
    	        }catch(SecurityException e){        		
    	        }
    			// Progress is published even when a delete fails, so the first number can fall
    			// behind the number of attempts.
    			publishProgress(new Pair<Integer, Integer>(DeletedFilesNum, TotalFileNum));
    		}
    	}
	    
	    if ( null != JsonFiles ) {
    		for ( counter = 0; counter<JsonFiles.length; counter++) {        			
    			try{
    				if (JsonFiles[counter].delete()) DeletedFilesNum++;
    	        }catch(SecurityException e){        		
    	        }
                publishProgress(new Pair<Integer, Integer>(DeletedFilesNum, TotalFileNum));
    		}
    	}
		
	    // With both directories empty or missing, 0 equals 0 and the task reports success.
	    if ( DeletedFilesNum == TotalFileNum ) {
	    	bResult = true;
	    }
	    return bResult;
	}

	@Override
	protected String getClassName() {
		return DeleteAllCacheFile.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return Void.class.getName();
	}

}
