/*
 * Serializable parameters for creating a comment, where -1 marks an unset image or parent comment
 * and 0 marks an unset score.
 */
package com.ixmefen.api;

import java.io.Serializable;

public class CreateCommentParam implements Serializable{

	private static final long serialVersionUID = 1L;

	public int m_entryID = 0;
	public int m_imageID = -1;
	public int m_parentCommentID = -1;
	public String m_content;
	/**
	 * 评分，发送时除以2<br>
	 * 如果为0，则表示没有填此值
	 */
	public int m_score = 0;
	public Status m_status = null; 
	static public enum Status{WISH,DOING,DID};
	
	/**
	 * Null-tolerant equality: two nulls are equal, and null is never equal to a non-null value.
	 */
	private static boolean objectEquals(Object a,Object b){
		if( a == null ){
			return b == null;
		}
		return a.equals(b);
	}

	@Override
	public boolean equals(Object obj) {
		if( this == obj ){
			return true;
		}
		if( obj == null ){
			return false;
		}
		// An argument that is not a CreateCommentParam makes the cast throw, and that is reported
		// as not equal.
		try{
			CreateCommentParam a = (CreateCommentParam)obj;
			if( m_entryID != a.m_entryID)
				return false;
			if( m_imageID != a.m_imageID)
				return false;
			if( m_parentCommentID != a.m_parentCommentID)
				return false;
			if( !objectEquals(m_content,a.m_content) )
				return false;
			if( m_score != a.m_score)
				return false;
			if( !objectEquals(m_status,a.m_status) )
				return false;
		}catch(ClassCastException e){
			return false;
		}
		return true;
	}

}
