/*
 * Fetches a set of images and parses the response into ImageSetInfo. The Integer parameter is
 * passed unchanged to URLBuilder.buildImagesURL.
 */
package com.ixmefen.api;

import com.ixmefen.structure.ImageSetInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchImages extends FetchJSON<Integer,Void,ImageSetInfo> {

	@Override
	protected String getClassName() {
		return FetchImages.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return Integer.class.getName();
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.IMAGES_URL_FORMAT];
	}
	
	@Override
	protected ImageSetInfo parseJSON(String json) {
		ImageSetInfo info= null;
		try {
			JSONObject jsonobj = new JSONObject(json);
			info = new ImageSetInfo();
			info.parseFromJSONObject(jsonobj);
		} catch (Exception e) {
			e.printStackTrace();
			try{
				JSONArray array = new JSONArray(json);
				if( array!=null ){
					info = new ImageSetInfo();
				}
			}catch( JSONException e1 ){ 
				info = null;
			}			
		}
		return info;
	}

	@Override
	protected String getURL(Integer exclude) {
		return URLBuilder.buildImagesURL(exclude);
	}

}
