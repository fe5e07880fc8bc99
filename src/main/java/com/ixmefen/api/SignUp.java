/*
 * Registers an account by posting username, password and email as a UTF-8 form, then reduces the
 * JSON reply to a string: empty for success, a configured or raw error otherwise, or null when the
 * reply cannot be parsed.
 */
package com.ixmefen.api;

import com.ixmefen.base.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends FetchJSON<SignUpParam, Void, String>
{
	@Override
	protected String getClassName()
	{
		return SignUp.class.getName();
	}
	
	@Override
	protected String getParamClassName()
	{
		return SignUpParam.class.getName();
	}
	
	@Override
	protected String getHttpMethod()
	{
		return "POST";
	}
	
	@Override
	protected HttpEntity getHttpEntity(SignUpParam param)
	{
		List<NameValuePair> pairs = new ArrayList();
		pairs.add(new BasicNameValuePair("username", param.m_username));
		pairs.add(new BasicNameValuePair("password", param.m_password));
		// The confirmation field is filled from the same password, so the server always receives
		// matching values.
		pairs.add(new BasicNameValuePair("confirm_password", param.m_password));
		pairs.add(new BasicNameValuePair("email", param.m_email));
		try
		{
			return new UrlEncodedFormEntity(pairs, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected String getURL(SignUpParam param)
	{
		return URLBuilder.buildSignUpURL();
	}
	
	@Override
	protected boolean withCookies()
	{
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.SIGN_UP_URL_FORMAT];
	}
	
	@Override
	protected String parseJSON(String json)
	{
		String error = null;
		
		JSONObject jobj;
		try
		{
			jobj = new JSONObject(json);
			// A missing code defaults to -1 and counts as failure.
			int code = jobj.optInt("code", -1);
			if(0 != code)
			{
				error = jobj.optString("error");
				if(null != error)
				{
					// Parallel arrays: an error key that matches entry i case-insensitively is
					// replaced by message i; unmatched keys pass through unchanged.
					String[] keys = BaseApplication.s_signUpErrorCodes;
					if(null != keys)
					{
						for(int i = 0; i < keys.length; i++)
						{
							if(error.toLowerCase().equals(keys[i].toLowerCase()))
							{
								String[] msgs = BaseApplication.s_signUpErrorMessages;
								error = (null != msgs) ? msgs[i] : error;
								
								break;
							}
						}
					}
				}
			}
			else error = new String();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return error;
	}
}
