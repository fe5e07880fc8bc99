/*
 * Form input for sign-in; equality looks only at the username-or-email, so two params that differ
 * only in password are equal.
 */
package com.ixmefen.api;

import java.io.Serializable;

public class SignInParam implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String m_usernameOrEmail;
	public String m_password;
	
	/**
	 * Two nulls compare equal; null never equals a value.
	 */
	private static boolean objectEquals(Object a, Object b)
	{
		if(null == a) return null == b;
		return a.equals(b);
	}
	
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
