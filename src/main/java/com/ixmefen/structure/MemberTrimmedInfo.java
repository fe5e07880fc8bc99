/*
 * Holds a member's id, name and avatar URL read from JSON, and is serializable so it can travel
 * inside CookiesInfo.
 */
package com.ixmefen.structure;

import java.io.Serializable;

import org.json.JSONObject;

public class MemberTrimmedInfo implements JSONParsable,Serializable
{
    private static final long serialVersionUID = 1L;
	
	public int    m_id;
	public String m_name;
	public String m_avatarURL;
	
	@Override
	public void parseFromJSONObject(JSONObject jo) {
		// A null object leaves every field unchanged; a missing key gives 0 or an empty string.
		if(jo!=null)
		{
			m_id   = jo.optInt("id");
			m_name = jo.optString("name");
			m_avatarURL= jo.optString("avatar");
		}		
	}	
}
