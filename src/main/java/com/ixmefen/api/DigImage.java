/*
 * Sends an up vote for the image whose ID is the task parameter, as a POSTed form, and returns the
 * server's "error" field. Unlike DigComment there is no down option, because "adv" is always "up".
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

/**
 * 本类异步向服务器发送顶某图片的请求<br>
 * <br>
 * @参数Result 此参数为String，该String为服务器返回的JSON的字段"error"的值<br>
 * @参数Integer 此参数为int,为要顶的图片ID<br>
 * 
 */

public class DigImage extends FetchJSON<Integer, Void, String> {
	@Override
	protected String getClassName() {
		return DigImage.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return Integer.class.getName();
	}
	
	@Override
	protected String getHttpMethod(){
		return "POST";
	}
	
	@Override
	protected HttpEntity getHttpEntity(Integer imageID){
		UrlEncodedFormEntity result = null;		
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();  
		// String.valueOf on an Integer selects the Object overload, so a null ID is sent as the
		// text "null" rather than throwing.
		formparams.add(new BasicNameValuePair("image_id", String.valueOf(imageID)) );
		formparams.add(new BasicNameValuePair("adv","up") );
		try {
			// An unsupported encoding leaves the entity null.
			result = new UrlEncodedFormEntity(formparams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return result;
		}		
		return result;
	}

	@Override
	protected String getURL(Integer param) {
		return URLBuilder.buildDigImageURL(param);
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.DIG_IMAGE_URL_FORMAT];
	}

	@Override
	protected String parseJSON(String json) {
		String result = null;
		try {			
			JSONObject obj = new JSONObject(json);
			// optString gives "" when "error" is absent, so an empty result means the response had
			// no error field.
			result = obj.optString("error");	
		} catch (JSONException e) {
			e.printStackTrace();				
		}
		return result;
	}

}
