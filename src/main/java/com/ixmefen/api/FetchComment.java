/*
 * Fetches one comment by its ID and turns the JSON response into a CommentInfo. FetchJSON handles
 * the request, and the COMMENT_URL_FORMAT flag decides whether cookies are sent.
 */
package com.ixmefen.api;

import com.ixmefen.structure.CommentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本类是利用网络请求评论的异步任务类。<br>
 * 
 * @params Integer 此参数为评论ID<br>
 * @params Void 此参数不使用<br>
 * @params CommentInfo 此参数为返回值，为CommentInfo<br>
 * 
 */
public class FetchComment extends FetchJSON<Integer,Void,CommentInfo> {

	@Override
	protected String getClassName() {
		return FetchComment.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return Integer.class.getName();
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.COMMENT_URL_FORMAT];
	}
	
	@Override
	protected CommentInfo parseJSON(String json) {
		CommentInfo info= null;
		try {
			// If parseFromJSONObject throws on a valid object, the array attempt also fails and
			// the result becomes null, discarding the partly filled info.
			JSONObject jsonobj = new JSONObject(json);
			info = new CommentInfo();
			info.parseFromJSONObject(jsonobj);
		} catch (JSONException e) {
			e.printStackTrace();
			//服务器返回了错误，但是不为JSONObject格式，为JSONArray
			try{
				JSONArray array = new JSONArray(json);
				if( array!=null ){
					info = new CommentInfo();
				}
			}catch( JSONException e1 ){
				info = null;
			}
		}
		return info;
	}

	@Override
	protected String getURL(Integer param) {
		return URLBuilder.buildCommentURL(param);
	}

}
