/*
 * Plain holder for the three sign-up form fields, read by SignUp.
 */
package com.ixmefen.api;

public class SignUpParam
{
	public String m_username;
	public String m_password;
	public String m_email;
}
