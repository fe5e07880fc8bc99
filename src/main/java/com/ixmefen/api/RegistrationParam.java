/*
 * Groups a registration ID, a sign string and a member ID.
 */
package com.ixmefen.api;

public class RegistrationParam
{
    public String m_registrationID;
    public String m_sign;
    public int m_memberID;
}
