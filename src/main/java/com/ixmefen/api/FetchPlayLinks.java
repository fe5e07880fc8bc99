/*
 * Loads play links for one entry, optionally narrowed to a platform, and parses them into a
 * PlayLinksInfo. The body is cached under a key built from the entry ID and platform, so a repeat
 * request with the same pair reads the stored JSON instead of the network.
 */
package com.ixmefen.api;

import com.ixmefen.structure.PlayLinksInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchPlayLinks
        extends FetchJSON<PlayLinksParam, Void, PlayLinksInfo>
{
    public static final String CACHE_KEY_PREFIX = "playlinks_";

    @Override
    protected String getClassName()
    {
        return FetchPlayLinks.class.getName();
    }

    @Override
    protected String getParamClassName()
    {
        return PlayLinksParam.class.getName();
    }
    
    @Override
    protected String getCacheKey(PlayLinksParam param)
    {
        StringBuffer cacheKey = new StringBuffer();
        
        // Example: entry 42 with platform "web" gives "playlinks_42_web"; with a null or empty
        // platform it gives "playlinks_42".
        cacheKey.append(CACHE_KEY_PREFIX);
        cacheKey.append(String.format("%d", param.m_entryID));
        if (param.m_platform != null && param.m_platform.length() > 0)
        {
            cacheKey.append(String.format("_%s", param.m_platform));
        }
        
        return cacheKey.toString();
    }

    @Override
    protected String getURL(PlayLinksParam param)
    {
        return URLBuilder.buildPlayLinksURL(param);
    }
    
    @Override
    protected boolean withCookies()
    {
        return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.PLAY_LINKS_URL_FORMAT];
    }

    
    @Override
    protected PlayLinksInfo parseJSON(String json)
    {
        PlayLinksInfo playlinks = null;
        try {
            JSONObject jobj = new JSONObject(json);
            playlinks = new PlayLinksInfo();
            playlinks.parseFromJSONObject(jobj);
        }
        catch (JSONException e)
        {
            // Only JSONException is caught here, so other exceptions from parseFromJSONObject are
            // not turned into null. A body that is a JSON array yields an empty PlayLinksInfo.
            e.printStackTrace();
            playlinks = null;
            
            JSONArray jarr = null;
            try
            {
                jarr = new JSONArray(json);
                if (jarr != null)
                {
                    playlinks = new PlayLinksInfo();
                }
            }
            catch (JSONException e2)
            {
                // do nothing.
            }
        }
        
        return playlinks;
    }

}
