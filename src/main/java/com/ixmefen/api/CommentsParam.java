/*
 * Describes which comments to fetch: the kind of ID held in m_id, the ID itself, and the page,
 * starting as page one of an entry.
 */
package com.ixmefen.api;

public class CommentsParam {
	public enum IDType{PARENT_COMMENT,ENTRY,IMAGE};
	public static final int FIRST_PAGE = 1;
	/** 本次获得的评论是否是子评论 */
	public boolean m_subComments;
	public IDType m_idType= IDType.ENTRY;
	public int m_id;
	public int m_page= FIRST_PAGE;
	
	public void setParentCommentID(int id) {
		m_subComments = true;
		m_idType = IDType.PARENT_COMMENT;
		m_id = id;
	}
	public void setEntryID(int id){
		m_idType = IDType.ENTRY;
		m_id = id;
	}
	public void setImageID(int id) {
		m_idType = IDType.IMAGE;
		m_id = id;
	}
}
