/*
 * Fetches an entry by ID and parses it into EntryInfo. It is the only fetcher here that overrides
 * getCacheKey, giving each entry its own key.
 */
package com.ixmefen.api;

import com.ixmefen.structure.EntryInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本类是利用网络请求条目信息的异步任务类。<br>
 * 
 * @参数Integer 此参数为条目ID。<br>
 * @参数Result 此参数为EntryInfo。
 * 
 */
public class FetchEntry extends FetchJSON<Integer,Void,EntryInfo> {

	public static final String CACHE_KEY_PREFIX = "entry_";

	@Override
	protected String getClassName() {
		return FetchEntry.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return Integer.class.getName();
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.ENTRY_URL_FORMAT];
	}

	@Override
	protected String getCacheKey(Integer param) {
		// Entry 42 gives the key "entry_42"; a null param is formatted as "null".
		return CACHE_KEY_PREFIX+String.format("%d",param);
	}
	
	@Override
	protected EntryInfo parseJSON(String json) {
		EntryInfo info= null;
		try {
			// An object is parsed in full and an array yields an empty EntryInfo. Text that is
			// neither, or an object that parseFromJSONObject rejects, ends as null.
			JSONObject jsonobj = new JSONObject(json);
			info = new EntryInfo();
			info.parseFromJSONObject(jsonobj);
		} catch (JSONException e) {
			e.printStackTrace();
			//服务器返回了错误，但是不为JSONObject格式，为JSONArray
			try{
				JSONArray array = new JSONArray(json);
				if( array!=null ){
					info = new EntryInfo();
				}
			}catch( JSONException e1 ){ 
				info = null;
			}
		}
		return info;
	}

	@Override
	protected String getURL(Integer param) {
		return URLBuilder.buildEntryURL(param);
	}

}
