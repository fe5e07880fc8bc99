/*
 * Fetches a JSON body for one parameter, then passes the text to the subclass's parseJSON. The
 * body comes from a string cache when the subclass supplies a key, and otherwise over HTTP.
 * Subclasses give the URL, the cookie flag and the parser, and may override the HTTP method, the
 * request entity and the cache key. Every failure before parsing returns null.
 */
package com.ixmefen.api;

import android.widget.Toast;

import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.R;
import com.ixmefen.utility.HttpWorker;
import com.ixmefen.utility.IOCache;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.CharArrayBuffer;

public abstract class FetchJSON<Param, Progress, Result>
        extends AsyncTask<Param, Progress, Result>
{
    /**
     * Shared by all instances. It is created once, with the application context, and reused on
     * later failures.
     */
    private static Toast s_invalidNetworkToast = null;
    
    @Override
    protected Result doInBackground(Param param)
    {
        String response = null;
        HttpResponse httpResponse = null; 
        
        // use the cached response if there is one
        String cacheKey = getCacheKey(param);
        if (cacheKey != null)
        {
            response = IOCache.loadJSONString(cacheKey);
        }
        if (response != null)
        {
            // A cached body is parsed and returned as it is; if parsing it yields null, the
            // network is not tried.
            return parseJSON(response);
        }

        // whether Fetch succeeded
        httpResponse = HttpWorker.Execute(getHttpMethod(), getURL(param), getHttpEntity(param), withCookies());
        // The entity is null for the default GET; a null response means the request itself failed,
        // so the task returns null.
        if (httpResponse == null)
        {
            return null;
        }
        
        // read the response body
        CharArrayBuffer cab = HttpWorker.HttpResponseToCABuff(httpResponse);
        if (cab == null)
        {
            return null;
        }
        response = cab.toString();
        
        // cache the response
        if (cacheKey != null)
        {
            // The raw text is stored before parseJSON runs, so a body the parser rejects is cached
            // too and is what later runs load.
            IOCache.saveJSONString(cacheKey, response);
        }
        
        return parseJSON(response); 
    }

    @Override
    protected void onFailed()
    {
        super.onFailed();
        // Only GET tasks show the toast; a POST subclass such as RemoveCollection fails without
        // one.
        if (getHttpMethod().equals("GET"))  // failing to access network
        {
            ActivityManager.Activity activity = ActivityManager.getInstance().getTopActivity();
            if (activity != null)
            {
                if (s_invalidNetworkToast == null)
                {
                	s_invalidNetworkToast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.invalid_network), Toast.LENGTH_LONG);
                }
                s_invalidNetworkToast.show();
            }
        }
    }
    
    protected String getHttpMethod()
    {
        return "GET";
    }

    protected HttpEntity getHttpEntity(Param param)
    {
        return null;
    }
    
    protected String getCacheKey(Param param)
    {
        return null;
    }

    protected abstract boolean withCookies();
    
    protected abstract String getURL(Param param);
    
    protected abstract Result parseJSON(String json);
}
