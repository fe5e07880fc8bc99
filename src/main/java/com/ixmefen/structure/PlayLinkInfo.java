/*
 * Parses one play link from JSON and records whether its URI has already been played.
 */
package com.ixmefen.structure;

import com.ixmefen.utility.IOCache;

import org.json.JSONObject;

public class PlayLinkInfo implements JSONParsable
{
	public int     m_id;
	public String  m_title;
	public String  m_uri;
	public String  m_thumbnailURI;
	public String  m_platform;	
	public boolean m_played;
	
	@Override
	public void parseFromJSONObject(JSONObject jo) 
	{		
		if(jo!=null)
		{
			m_id       = jo.optInt("id");
			m_title    = jo.optString("title");
			m_uri      = jo.optString("uri");
			m_thumbnailURI = jo.optString("thumbnail");
			m_platform = jo.optString("platform");		
			// The played flag is looked up once here from the URI, and nothing in this class
			// updates it afterwards.
			m_played = IOCache.isPlayed(m_uri);
		}
	}		
}
