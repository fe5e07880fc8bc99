/*
 * Sends an up or down vote on a comment as a POSTed form and returns the server's "error" field.
 * FetchJSON supplies the request flow and calls these hooks.
 */
package com.ixmefen.api;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DigComment extends FetchJSON<DigCommentParam, Void, String> {

	@Override
	protected String getClassName() {
		return DigComment.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return DigCommentParam.class.getName();
	}
	
	@Override
	protected String getHttpMethod(){
		return "POST";
	}
	
	@Override
	protected HttpEntity getHttpEntity(DigCommentParam param){
		UrlEncodedFormEntity result = null;		
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();  
		formparams.add(new BasicNameValuePair("comment_id", String.valueOf(param.m_commentID) ) );
		// m_up chooses the "adv" value: true sends "up" and false sends "down".
		formparams.add(new BasicNameValuePair("adv", param.m_up ? "up":"down" ) );
		try {
			// If UTF-8 is rejected, the entity is returned as null.
			result = new UrlEncodedFormEntity(formparams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return result;
		}		
		return result;
	}

	@Override
	protected String getURL(DigCommentParam param) {
		return URLBuilder.buildDigCommentURL(param);
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.DIG_COMMENT_URL_FORMAT];
	}

	@Override
	protected String parseJSON(String json) {
		String result = null;
		try {		
			JSONObject obj = new JSONObject(json);
			// A missing "error" key yields an empty string; only a parse failure leaves the result
			// null.
			result = obj.optString("error");
		} catch (JSONException e) {
			e.printStackTrace();				
		}
		return result;
	}
}
