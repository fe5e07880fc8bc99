/*
 * Runs a search request and turns the JSON reply into an EntryTrimmedSetInfo. The first page goes
 * through the inherited fetch. Later pages of a cached search are fetched directly: their results
 * are appended to the cached JSON under the same key, and only the new page is returned. When
 * exactly one catalogue is requested, each parsed entry's catalogue list is removed.
 */
package com.ixmefen.api;

import com.ixmefen.structure.EntryTrimmedInfo;
import com.ixmefen.structure.EntryTrimmedSetInfo;
import com.ixmefen.utility.HttpWorker;
import com.ixmefen.utility.IOCache;

import org.apache.http.HttpResponse;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends FetchJSON<SearchParam, Void, EntryTrimmedSetInfo>
{
	@Override
	protected String getClassName()
	{
		return Search.class.getName();
	}
	
	@Override
	protected String getParamClassName()
	{
		return SearchParam.class.getName();
	}
	
	@Override
	protected String getCacheKey(SearchParam param)
	{
		return param.m_cacheKey;
	}
	
	@Override
	protected String getURL(SearchParam param)
	{
		return URLBuilder.buildSearchURL(param);
	}
	
	@Override
	protected boolean withCookies()
	{
		return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.SEARCH_URL_FORMAT];
	}
	
	/**
	 * Set in doInBackground when exactly one catalogue is requested, and read by parseJSON to
	 * blank each entry's catalogues.
	 */
	private boolean m_clearCatalog = false;
	
	@Override
	protected EntryTrimmedSetInfo doInBackground(SearchParam param)
	{
		if(null != param.m_catalogs && 1 == param.m_catalogs.size()) m_clearCatalog = true;
		
		if(null != param.m_cacheKey && SearchParam.FIRST_PAGE < param.m_page)
		{
			// The do-while(false) lets a missing cache, response or body break out and return
			// null. Example: 20 cached results plus 20 from page 2 are saved back as 40, while the
			// returned set holds only the 20 new ones.
			do
			{
				String cache = IOCache.loadJSONString(param.m_cacheKey);
				if(null == cache) break;
				
				HttpResponse response = HttpWorker.Execute(getHttpMethod(), getURL(param), withCookies());
				if(null == response) break;
				
				CharArrayBuffer buff = HttpWorker.HttpResponseToCABuff(response);
				if(null == buff) break;
				
				String json = buff.toString();
				try
				{
					// append the new page's results to the cached results
					JSONObject json_cache = new JSONObject(cache);
					JSONArray array_cache = json_cache.optJSONArray("results");
					if(null != array_cache)
					{
						JSONObject json_new = new JSONObject(json);
						JSONArray array_new = json_new.optJSONArray("results");
						if(null != array_new)
						{
							int new_length = array_new.length();
							if(0 < new_length)
							{
								for(int i = 0; i < new_length; i++) array_cache.put(array_new.getJSONObject(i));
								String new_cache = json_cache.toString();
								
								IOCache.saveJSONString(param.m_cacheKey, new_cache);
							}
						}
					}
				}
				catch(JSONException e)
				{
					// A merge failure only skips updating the cache; the new page is still parsed
					// and returned.
					e.printStackTrace();
				}
				
				return parseJSON(json);
			}
			while(false);
			
			return null;
		}
		else
		{
			return super.doInBackground(param);
		}
	}
	@Override
	protected EntryTrimmedSetInfo parseJSON(String json)
	{
		try
		{
			EntryTrimmedSetInfo info = new EntryTrimmedSetInfo();
			info.parseFromJSONObject(new JSONObject(json));
			
			if(m_clearCatalog)
			{
				for(EntryTrimmedInfo item: info.m_elements)
				{
					item.m_catalogs = null;
				}
			}
			
			return info;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			// If the text is a JSON array rather than an object, an empty set is returned instead
			// of null.
			try
			{
				if(null != new JSONArray(json))
				{
					return new EntryTrimmedSetInfo();
				}
			}
			catch(JSONException e1) {}
		}
		
		return null;
	}
}
