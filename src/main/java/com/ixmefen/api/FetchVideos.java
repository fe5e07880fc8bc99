/*
 * Loads the video set for an entry ID into a VideoSetInfo. The body is cached under "videos_" plus
 * the ID, for example "videos_42" for entry 42.
 */
package com.ixmefen.api;

import com.ixmefen.structure.VideoSetInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchVideos
        extends FetchJSON<Integer, Void, VideoSetInfo>
{
    public static final String CACHE_KEY_PREFIX = "videos_";

    @Override
    protected String getClassName()
    {
        return FetchVideos.class.getName();
    }

    @Override
    protected String getParamClassName()
    {
        return Integer.class.getName();
    }
    
    @Override
    protected String getCacheKey(Integer entryID)
    {
        // A null ID gives "videos_null", because %d prints a null argument as "null".
        return CACHE_KEY_PREFIX + String.format("%d", entryID);
    }

    @Override
    protected String getURL(Integer entryID)
    {
        return URLBuilder.buildVideosURL(entryID);
    }
    
    @Override
    protected boolean withCookies()
    {
        return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.VIDEOS_URL_FORMAT];
    }


    @Override
    protected VideoSetInfo parseJSON(String json)
    {
        VideoSetInfo videos = null;
        try {
            JSONObject jobj = new JSONObject(json);
            videos = new VideoSetInfo();
            videos.parseFromJSONObject(jobj);
        }
        catch (Exception e)
        {
            // Any exception while parsing, including one from parseFromJSONObject, discards the
            // partial set. A JSON array body then gives an empty VideoSetInfo, and anything else
            // gives null.
            e.printStackTrace();
            videos = null;
            try
            {
                JSONArray jarr = new JSONArray(json);
                if (jarr != null)
                {
                    videos = new VideoSetInfo();
                }
            }
            catch (JSONException e2)
            {
                // do nothing.
            }
        }
        
        return videos;
    }

}
