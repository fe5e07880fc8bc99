/*
 * Extends the image record with a video name, URI and played flag, all parsed from the same JSON
 * object.
 */
package com.ixmefen.structure;

import com.ixmefen.utility.IOCache;

import org.json.JSONObject;

public class VideoInfo extends ImageInfo
{
    private static final long serialVersionUID = 1L;
	
	public String  m_name;
	public String  m_uri;
	public boolean m_played;

	
	@Override
	public void parseFromJSONObject(JSONObject jo) 
	{
		// The parent parses the same object before the video fields are read.
		super.parseFromJSONObject(jo);
		if(jo!=null)
		{
			m_name = jo.optString("name");
			m_uri  = jo.optString("uri");
			// The played flag comes from the video check, not from the check used for play links.
			m_played = IOCache.isPlayedVideo(m_uri);
		}
	}
	
}
