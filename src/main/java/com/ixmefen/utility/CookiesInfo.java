/*
 * Turns a list of HTTP cookies into serializable copies, kept in the list's order, and takes the
 * signed-in member's name and id from the member_name and member_id cookies.
 */
package com.ixmefen.utility;

import com.ixmefen.structure.MemberTrimmedInfo;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class CookiesInfo implements Serializable
{	
    private static final long serialVersionUID = 1L;
    
    public MemberTrimmedInfo m_userInfo;
    public LinkedList<CookieInfo> m_cookies;
    
    /**
     * If neither cookie is present, m_userInfo keeps id 0 and a null name; if a cookie appears
     * more than once, the last one wins.
     */
    public CookiesInfo(List<Cookie> cookies)
    {
    	m_userInfo = new MemberTrimmedInfo();
    	m_cookies = new LinkedList<CookieInfo>();
    	for(Cookie cookie :cookies)
    	{
    		CookieInfo ci = new CookieInfo(cookie);
    		
    		//保存用户信息
    		if(ci.m_name.equals("member_name"))
    		{
				try {
					// URLDecoder turns "+" into a space and %XX escapes into UTF-8 characters.
					m_userInfo.m_name = URLDecoder.decode(ci.m_value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    		}
    		else if(ci.m_name.equals("member_id"))
    		{
    			// A non-numeric member_id throws NumberFormatException out of the constructor.
    			m_userInfo.m_id = Integer.valueOf((ci.m_value));
    		}
    		
    		m_cookies.add(ci);
    	}   	
    }
}
