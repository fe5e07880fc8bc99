/*
 * Loads the top list for a catalog ID and parses a JSON array into EntryTrimmedInfo items. The
 * body is cached under "top10_" plus the ID, for example "top10_5" for catalog 5.
 */
package com.ixmefen.api;

import com.ixmefen.structure.EntryTrimmedInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchTop10 extends FetchJSON<Integer, Void, ArrayList<EntryTrimmedInfo>>
{
    public static final String CACHE_KEY_PREFIX = "top10_";

    @Override
    protected String getClassName()
    {
        return FetchTop10.class.getName();
    }

    @Override
    protected String getParamClassName()
    {
        return Integer.class.getName();
    }
    
    @Override
    protected String getCacheKey(Integer catalogID)
    {
        return CACHE_KEY_PREFIX + String.format("%d", catalogID);
    }

    @Override
    protected String getURL(Integer catalogID)
    {
        return URLBuilder.buildTop10URL(catalogID);
    }
    
    @Override
    protected boolean withCookies()
    {
        return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.TOP_10_URL_FORMAT];
    }

    @Override
    protected ArrayList<EntryTrimmedInfo> parseJSON(String json)
    {
        ArrayList<EntryTrimmedInfo> entrylist = null;
        try {
            JSONArray jarr = new JSONArray(json);
            entrylist = new ArrayList<EntryTrimmedInfo>();
            // Elements that are not JSON objects are skipped, so the list can be shorter than the
            // array; an empty array gives an empty list.
            for (int i = 0; i < jarr.length(); ++i)
            {
                JSONObject jobj = jarr.optJSONObject(i);
                if (jobj != null)
                {
                    EntryTrimmedInfo entry = new EntryTrimmedInfo();
                    entry.parseFromJSONObject(jobj);
                    entrylist.add(entry);
                }
            }
        }
        catch (JSONException e)
        {
            // A body that is not a JSON array, or a JSONException from any entry, discards the
            // whole list and returns null.
            e.printStackTrace();
            entrylist = null;
        }

        return entrylist;
    }

}
