/*
 * Posts a username-or-email and password as a UTF-8 form and interprets the JSON reply. On
 * success, the shared HTTP client's cookies are wrapped in CookiesInfo, saved to private storage,
 * and their user info is returned. On failure, the server's error key is replaced by a configured
 * message where one matches. Cancelling wipes the cookie store and the saved cookie file.
 */
package com.ixmefen.api;

import android.util.Pair;

import com.ixmefen.base.BaseApplication;
import com.ixmefen.structure.MemberTrimmedInfo;
import com.ixmefen.utility.CookiesInfo;
import com.ixmefen.utility.Global;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends FetchJSON<SignInParam, Void, Pair<MemberTrimmedInfo, String>>
{
	@Override
	protected String getClassName()
	{
		return SignIn.class.getName();
	}
	
	@Override
	protected String getParamClassName()
	{
		return SignInParam.class.getName();
	}
	
	@Override
	protected String getHttpMethod()
	{
		return "POST";
	}
	
	/**
	 * Set by getHttpEntity and read by parseJSON for the last-user record, so the entity must be
	 * built before any reply is parsed.
	 */
	private SignInParam m_param;
	
	@Override
	protected HttpEntity getHttpEntity(SignInParam param)
	{
		m_param = param;
		
		List<NameValuePair> pairs = new ArrayList();
		pairs.add(new BasicNameValuePair("username", param.m_usernameOrEmail));
		pairs.add(new BasicNameValuePair("password", param.m_password));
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
	protected String getURL(SignInParam param)
	{
		return URLBuilder.buildSignInURL();
	}
	
	@Override
	protected boolean withCookies()
	{
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.SIGN_IN_URL_FORMAT];
	}
	
	@Override
	protected Pair<MemberTrimmedInfo, String> parseJSON(String json)
	{
		Pair<MemberTrimmedInfo, String> ret = null;
		
		JSONObject jobj;
		try
		{
			jobj = new JSONObject(json);
			// A missing code defaults to -1 and is treated as failure.
			int code = jobj.optInt("code", -1);
			if(0 != code)
			{
				String error = jobj.optString("error");
				if(null != error)
				{
					// Error codes and messages are parallel arrays: a case-insensitive match at
					// index i picks message i, and an unmatched key is returned as sent.
					String[] keys = BaseApplication.s_signInErrorCodes;
					if(null != keys)
					{
						for(int i = 0; i < keys.length; i++)
						{
							if(error.toLowerCase().equals(keys[i].toLowerCase()))
							{
								String[] msgs = BaseApplication.s_signInErrorMessages;
								error = (null != msgs) ? msgs[i] : error;
								
								break;
							}
						}
					}
				}
				
				// Failure yields a null member together with the error text.
				ret = new Pair(null, error);
			}
			else
			{
				CookiesInfo cookie = null;
				
				List<Cookie> cookies = Global.GetHttpClient().getCookieStore().getCookies();
				// With no cookies in the store, ret stays null, though the username is still
				// saved.
				if(null != cookies && !cookies.isEmpty())
				{
					cookie = new CookiesInfo(cookies);
					
					ret = new Pair(cookie.m_userInfo, new String());
					
					Global.PrivateStorge.Save(Global.PrivateStorge.GetUserCookiePath(), cookie);
				}
				
				Global.PrivateStorge.Save(Global.PrivateStorge.GetLastUserPath(), m_param.m_usernameOrEmail);
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	@Override
	protected void onCanceld()
	{
		super.onCanceld();
		
		Global.GetHttpClient().getCookieStore().clear();
		
		Global.PrivateStorge.DeleteFile(Global.PrivateStorge.GetUserCookiePath());
	}
}
