/*
 * Wraps IOCache.savePlayedVideo for one URI in an AsyncTask subclass and passes its Boolean result
 * through unchanged as the task result.
 */
package com.ixmefen.api;

import com.ixmefen.utility.IOCache;

public class SavePlayedVideoURI extends AsyncTask<String, Void, Boolean>
{

    @Override
    protected String getClassName()
    {
        return SavePlayedVideoURI.class.getName();
    }
    
    @Override
    protected String getParamClassName() {
        return String.class.getName();
    }

    @Override
    protected Boolean doInBackground(String uri)
    {
        return IOCache.savePlayedVideo(uri);
    }

}
