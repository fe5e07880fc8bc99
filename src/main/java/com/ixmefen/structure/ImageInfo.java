/*
 * Serializable record of one image, parsed from JSON: id, uploader, creation time, thumbnail URL,
 * and dig-up and comment counts.
 */
package com.ixmefen.structure;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/* {"thumbnail": "<image url>",
 *  "create_time": 1325943983, 
 *  "member": {
 *  	"id": <id>, 
 *  	"avatar": "<avatar url>", 	// large thumbnail
 *  	"name": "<name>"
 *  }, 
 *  "digups": 11, 
 *  "comments": 0, 
 *  "id": 22704}*/
public class ImageInfo implements JSONParsable, Serializable {
	private static final long serialVersionUID = 1L;
	
	public int m_id;
	public MemberTrimmedInfo m_member;
	public Date m_createTime;
	public String m_thumbnailURI;
	public int m_digUpCount;
	public int m_commentCount;
	
	public void parseFromJSONObject(JSONObject jobj) {
		if(null != jobj) {
			m_id = jobj.optInt("id");
			m_member = new MemberTrimmedInfo();
			// m_member is always created, even when "member" is missing, in which case its parser
			// receives null and keeps its defaults.
			m_member.parseFromJSONObject(jobj.optJSONObject("member"));
			// Seconds are multiplied by 1000L so the arithmetic is done in long; 1325943983 gives
			// 1325943983000 ms.
			m_createTime = new Date(jobj.optInt("create_time") * 1000L);
			m_thumbnailURI = jobj.optString("thumbnail");
			m_digUpCount = jobj.optInt("digups");
			m_commentCount = jobj.optInt("comments");
		}
	}
}
