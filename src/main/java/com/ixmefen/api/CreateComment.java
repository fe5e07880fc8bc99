/*
 * Posts a new comment as a URL-encoded form and returns the server's "error" field. FetchJSON
 * drives the request: it asks this class for the method, URL, cookie flag and body, then passes
 * the response text to parseJSON.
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

public class CreateComment extends FetchJSON<CreateCommentParam,Void,String>{

	@Override
	protected String getClassName() {
		return CreateComment.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return CreateCommentParam.class.getName();
	}
	@Override
	protected String getHttpMethod(){
		return "POST";
	}
	
	@Override
	protected HttpEntity getHttpEntity(CreateCommentParam param){
		UrlEncodedFormEntity result = null;
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();  
		formparams.add(new BasicNameValuePair("entry_id", String.valueOf(param.m_entryID) )); 
		// -1 marks an unset optional ID, matching the defaults in CreateCommentParam, so that
		// field is left out of the form.
		if (-1 != param.m_imageID){
			formparams.add(new BasicNameValuePair("image_id", String.valueOf(param.m_imageID) ));			
		}	
		if (-1 != param.m_parentCommentID){
			formparams.add(new BasicNameValuePair("parent_comment_id", String.valueOf(param.m_parentCommentID) ));			
		}		
		
		formparams.add(new BasicNameValuePair("content", param.m_content) ); 
		
		// Zero means no score was given; any other score is halved by integer division, so 7 is
		// sent as 3.
		if ( param.m_score > 0) {
			formparams.add(new BasicNameValuePair("score",String.valueOf(param.m_score/2) ));
		}
		
		if ( param.m_status != null ){
			String status = null;
			switch( param.m_status ){
			case WISH:
				status = "wish";
				break;
			case DOING:
				status = "doing";
				break;
			case DID:
				status = "did";
				break;
			}
			formparams.add(new BasicNameValuePair("status",status ));
		}
		try {
			// If UTF-8 is rejected, the entity stays null and is returned as null.
			result = new UrlEncodedFormEntity(formparams,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return result;
		}
		return result;
	}
	
	@Override
	protected String getURL(CreateCommentParam param){
		return URLBuilder.buildCreateCommentURL(param);
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.CREATE_COMMENT_URL_FORMAT];
	}

	@Override
	protected String parseJSON(String json) {
		String result = null;
		try {
			JSONObject obj = new JSONObject(json);
			// optString returns an empty string when the key is absent, so a response without
			// "error" yields "". Only unparseable JSON leaves the result null.
			result = obj.optString("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
