/*
 * Carries an entry ID and an optional platform name for play-link requests.
 */
package com.ixmefen.api;

public class PlayLinksParam
{
    public int m_entryID;
    public String m_platform;
}
