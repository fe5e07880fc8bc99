/*
 * Reads a platform's name, title and count from JSON; a null object leaves the fields untouched,
 * and a missing key gives "" or 0.
 */
package com.ixmefen.structure;

import org.json.JSONObject;

public class PlatformInfo implements JSONParsable
{	
	public String m_name;
	public String m_title;
	public int    m_count;
	
	@Override
	public void parseFromJSONObject(JSONObject jo) {
		if(jo!=null)
		{
			m_name  = jo.optString("name");
			m_title = jo.optString("title");
			m_count = jo.optInt("count");
		}	
	}
	
}
