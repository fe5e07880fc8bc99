/*
 * Posts a sign-out request and reduces the JSON reply to a string: empty on success (code 0), the
 * server's error text otherwise, and null if the reply is not a JSON object.
 */
package com.ixmefen.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOut extends FetchJSON<Void, Void, String>
{
	@Override
	protected String getClassName()
	{
		return SignOut.class.getName();
	}
	
	@Override
	protected String getParamClassName()
	{
		return Void.class.getName();
	}
	
	@Override
	protected String getHttpMethod()
	{
		return "POST";
	}
	
	@Override
	protected String getURL(Void param)
	{
		return URLBuilder.buildSignOutURL();
	}
	
	@Override
	protected boolean withCookies()
	{
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.SIGN_OUT_URL_FORMAT];
	}
	
	@Override
	protected String parseJSON(String json)
	{
		String error = null;
		try
		{
			JSONObject jobj = new JSONObject(json);
			// A missing code defaults to -1, which counts as failure.
			int code = jobj.optInt("code", -1);
			if(0 != code) error = jobj.optString("error");
			else error = new String();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return error;
	}
}
