/*
 * Copies the fields of an HTTP client cookie into plain fields so that the copy can be written
 * with Java serialization.
 */
package com.ixmefen.utility;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;

public class CookieInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
	
    public  String m_name;
    public  String m_value;
    public  String m_domain;
    public  String m_path;
    public  Date   m_expiryDate;
    
    public  String m_commet;
    public  int    m_version;

    /**
     * Only name, value, comment, domain, path, expiry and version are kept; the secure flag and
     * ports are not. m_expiryDate is null for a cookie without an expiry.
     */
    public CookieInfo(Cookie cookie)
    {
    	m_name       = cookie.getName();
    	m_value      = cookie.getValue();
    	m_commet     = cookie.getComment();
    	m_domain     = cookie.getDomain();
    	m_expiryDate = cookie.getExpiryDate();
    	m_path       = cookie.getPath();
	    m_version    = cookie.getVersion();
    }
}
