/*
 * Fetches a page of comments for an entry, image or parent comment, as selected by CommentsParam,
 * and parses the response into a CommentSetInfo. URLBuilder turns the parameter into the request
 * URL.
 */
package com.ixmefen.api;

import com.ixmefen.structure.CommentSetInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本类获取某条目/图片/评论的评论列表CommentSetInfo<br>
 * 
 * @参数Result 此参数为CommentSetInfo
 * 
 * @参数CommentsParam 此参数表示该次请求对应的ID（可为条目ID，图片ID，评论ID）和页数
 */
public class FetchComments extends FetchJSON<CommentsParam,Void,CommentSetInfo> {

	@Override
	protected String getClassName() {
		return FetchComments.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return CommentsParam.class.getName();
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.COMMENTS_URL_FORMAT];
	}
	
	@Override
	protected CommentSetInfo parseJSON(String json) {
		CommentSetInfo info= null;
		try {
			// An object is read in full, an array gives an empty CommentSetInfo, and other text
			// gives null. An object that parseFromJSONObject rejects also ends as null, because
			// the array attempt then fails.
			JSONObject jsonobj = new JSONObject(json);
			info = new CommentSetInfo();
			info.parseFromJSONObject(jsonobj);
		} catch (JSONException e) {
			e.printStackTrace();
			//服务器返回了错误，但是不为JSONObject格式，为JSONArray
			try{
				JSONArray array = new JSONArray(json);
				if( array!=null ){
					info = new CommentSetInfo();
				}
			}catch( JSONException e1 ){
				info = null;
			}
		}
		return info;
	}

	@Override
	protected String getURL(CommentsParam param) {
		return URLBuilder.buildCommentsURL(param);
	}

}
