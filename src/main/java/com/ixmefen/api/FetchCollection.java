/*
 * Fetches a collection by ID through FetchJSON and parses the response into CollectionInfo. A JSON
 * object is parsed in full, a JSON array gives an empty CollectionInfo, and anything else gives
 * null.
 */
package com.ixmefen.api;

import com.ixmefen.structure.CollectionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchCollection extends FetchJSON<Integer,Void,CollectionInfo> {

	@Override
	protected String getClassName() {
		return FetchCollection.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return Integer.class.getName();
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.COLLECTION_URL_FORMAT];
	}
	
	@Override
	protected CollectionInfo parseJSON(String json) {
		CollectionInfo info= null;
		try {
			JSONObject jsonobj = new JSONObject(json);
			info = new CollectionInfo();
			info.parseFromJSONObject(jsonobj);
		} catch (JSONException e) {
			e.printStackTrace();
			//服务器返回了错误，但是不为JSONObject格式，为JSONArray
			try{
				JSONArray array = new JSONArray(json);
				// new JSONArray never returns null, so reaching this check always creates an empty
				// info.
				if( array!=null ){
					info = new CollectionInfo();
				}
			}catch( JSONException e1 ){
				info = null;
			}
		}
		return info;
	}

	@Override
	protected String getURL(Integer param) {
		return URLBuilder.buildCollectionURL(param);
	}

}
