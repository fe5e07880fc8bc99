/*
 * Loads a collection set for a page, catalog and status, and parses the JSON object into an
 * EntryTrimmedSetInfo. It gives no cache key, so every run goes to the network.
 */
package com.ixmefen.api;

import com.ixmefen.structure.EntryTrimmedSetInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMyCollections extends FetchJSON<MyCollectionsParam, Void, EntryTrimmedSetInfo>
{

	@Override
	protected String getClassName() {
		return FetchMyCollections.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return MyCollectionsParam.class.getName();
	}

	@Override
	protected String getURL(MyCollectionsParam param) {
		return URLBuilder.buildMyCollectionsURL(param);
	}

	@Override
	protected boolean withCookies() {
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.MY_COLLECTIONS_URL_FORMAT];
	}

	@Override
	protected EntryTrimmedSetInfo parseJSON(String json) 
	{
	    EntryTrimmedSetInfo entryset = null;
        try {
            JSONObject jobj = new JSONObject(json);
            entryset = new EntryTrimmedSetInfo();
            entryset.parseFromJSONObject(jobj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception while parsing the object, including one thrown inside
            // parseFromJSONObject, drops the partial result. A body that parses as a JSON array
            // then yields an empty set, and anything else yields null.
            entryset = null;
            try
            {
                // an empty array means no collections
                JSONArray jarr = new JSONArray(json);
                if (jarr != null)
                {
                    entryset = new EntryTrimmedSetInfo();
                }
            }
            catch (JSONException e2)
            {
                // do nothing.
            }
        }
        
        return entryset;
	}
	
}
