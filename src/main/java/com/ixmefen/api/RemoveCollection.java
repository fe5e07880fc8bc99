/*
 * Removes one collection entry by POSTing its ID as a form field, and returns the server's error
 * text. It gives no cache key, and because it uses POST, a failure shows no network toast.
 */
package com.ixmefen.api;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveCollection
        extends FetchJSON<Integer, Void, String>
{
    @Override
    protected String getClassName()
    {
        return RemoveCollection.class.getName();
    }

    @Override
    protected String getParamClassName()
    {
        return Integer.class.getName();
    }
    
    @Override
    protected String getHttpMethod()
    {
        return "POST";
    }
    

    @Override
    protected HttpEntity getHttpEntity(Integer entryID)
    {
        String key = "entry_id";
        
	    List<NameValuePair> postData = new ArrayList<NameValuePair>();
	    postData.add(new BasicNameValuePair(key, String.valueOf(entryID)));
	    
	    UrlEncodedFormEntity entity = null;
	    try
	    {
	        // Example: entry 42 is sent as the UTF-8 form body "entry_id=42". If the encoding is
	        // rejected, this method returns null.
	        entity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        e.printStackTrace();
	    }
	    
	    return entity;
    }
    
    
    @Override
    protected String getURL(Integer entryID)
    {
        return URLBuilder.buildRemoveCollectionURL(entryID);
    }
    
    @Override
    protected boolean withCookies()
    {
        return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.REMOVE_COLLECTION_URL_FORMAT];
    }

    
    @Override
    protected String parseJSON(String json)
    {
        String error = null;
        try {
            JSONObject jobj = new JSONObject(json);
            // optString returns a non-null default when "error" is absent, so a null result means
            // only that the body was not a JSON object.
            error = jobj.optString("error");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return error;
    }

}
