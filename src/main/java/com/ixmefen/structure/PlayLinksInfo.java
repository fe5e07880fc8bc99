/*
 * Parses a play-links response: an optional list of platforms under "platform" and a paged set of
 * links under "playlinks".
 */
package com.ixmefen.structure;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayLinksInfo implements JSONParsable
{
    public ArrayList<PlatformInfo> m_platforms;
    public PlayLinkSetInfo         m_playLinks;
	
	@Override
	public void parseFromJSONObject(JSONObject jo) {

		if(jo!=null)
		{
			//parse m_platforms
			JSONArray ja = jo.optJSONArray("platform");
			// Without a "platform" array, m_platforms stays null rather than empty.
			if(ja != null)	
			{
				m_platforms = new ArrayList<PlatformInfo>();
				for(int i=0 ;i<ja.length() ;i++)
				{
					PlatformInfo pi = new PlatformInfo();
					pi.parseFromJSONObject(ja.optJSONObject(i));
					m_platforms.add(pi);
				}			
			}
			
			//parse m_playLinks
			m_playLinks = new PlayLinkSetInfo();
			// m_playLinks is created even when "playlinks" is missing; its element list then stays
			// null, because SetInfo skips a null object.
			m_playLinks.parseFromJSONObject(jo.optJSONObject("playlinks"));
		}	
	}
}
