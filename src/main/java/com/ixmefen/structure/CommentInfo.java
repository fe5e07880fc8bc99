/*
 * Parses one comment, with its author and nested replies, into a serializable record. Replies are
 * parsed by calling this same method on each element, so a reply can carry replies of its own.
 */
package com.ixmefen.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentInfo implements JSONParsable, Serializable {
	private static final long serialVersionUID = 1L;

	public int m_id;
	public MemberTrimmedInfo m_member;
	public Date m_createTime;
	public String m_content;
	public String m_reviewStatus;
	public int m_score;
	public boolean m_hot;
	public int m_digUpCount;
	public int m_digDownCount;
	public int m_replieCount;
	public ArrayList<CommentInfo> m_subComments;

	public void parseFromJSONObject(JSONObject jobj) {
		if (null != jobj) {
			m_id = jobj.optInt("id");
			m_member = new MemberTrimmedInfo();
			m_member.parseFromJSONObject(jobj.optJSONObject("member"));
			// create_time is a string of seconds multiplied by 1000 to get milliseconds, so
			// "1325943983" gives 1325943983000. A missing or non-numeric value makes
			// Long.parseLong throw NumberFormatException.
			m_createTime = new Date(
					Long.parseLong(jobj.optString("create_time")) * 1000);
			m_content = jobj.optString("contents");
			m_reviewStatus = jobj.optString("review_status");
			// Doubled in the same way as CollectionInfo's score, so 4 becomes 8.
			m_score = jobj.optInt("score") * 2;
			m_hot = jobj.optBoolean("is_hot");
			m_digUpCount = jobj.optInt("digups");
			m_digDownCount = jobj.optInt("digdowns");
			m_replieCount = jobj.optInt("replies");
			JSONArray jarrSubComments = jobj.optJSONArray("subcomments");
			// m_subComments stays null when the array is missing or empty; it is never an empty
			// list.
			if(null != jarrSubComments && jarrSubComments.length() > 0) {
				CommentInfo subComment = null;
				m_subComments = new ArrayList<CommentInfo>();
				for(int i = 0;i < jarrSubComments.length(); ++i){
					subComment = new CommentInfo();
					subComment.parseFromJSONObject(jarrSubComments.optJSONObject(i));
					m_subComments.add(subComment);
				}
			}
		}
	}
}
