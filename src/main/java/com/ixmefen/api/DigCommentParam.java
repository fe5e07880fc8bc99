/*
 * Names the comment to vote on and whether the vote is up (true) or down.
 */
package com.ixmefen.api;

public class DigCommentParam {
	public int m_commentID;
	public boolean m_up;
}
