/*
 * Fields for one collection update; UpdateCollection posts them with m_score halved and m_content
 * only when non-empty.
 */
package com.ixmefen.api;

import java.io.Serializable;

public class UpdateCollectionParam implements Serializable {

    public enum Status {
        WISH, DOING, DID
    }

    private static final long serialVersionUID = 1L;

    public int m_entryID;
    public Status m_status;
    public int m_score = 0;
    public String m_content;
}
