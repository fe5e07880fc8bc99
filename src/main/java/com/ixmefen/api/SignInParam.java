package com.ixmefen.api;

import java.io.Serializable;

public class SignInParam implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String m_usernameOrEmail;
	public String m_password;
	
	private static boolean objectEquals(Object o0, Object o1)
	{
		if(null == o0) return null == o1;
		return o0.equals(o1);
	}
	
	/**
	 * Only the username or email takes part in equality; the password is ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		
		try
		{
			SignInParam sip = (SignInParam)o; // 这里有可能抛出异常
			
			return objectEquals(m_usernameOrEmail, sip.m_usernameOrEmail);
		}
		catch(ClassCastException e) {}
		
		return false;
	}
}
