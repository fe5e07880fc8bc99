/*
 * Holds a page number that starts at FIRST_PAGE, a catalog ID and a collection status.
 */
package com.ixmefen.api;

public class MyCollectionsParam
{
    public int m_page = FIRST_PAGE;
    public int m_catalogID;
    
    public static final int FIRST_PAGE = 1;
    
    public static enum Status
    {
        WISH, 
        DOING,
        DID,
    }
    
    public Status m_status;
}
