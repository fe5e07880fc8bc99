/*
 * Wraps IOCache.savePlayed for one URI in an AsyncTask subclass and passes its Boolean result
 * straight through as the task result.
 */
package com.ixmefen.api;

import com.ixmefen.utility.IOCache;

public class SavePlayedURI extends AsyncTask<String, Void, Boolean>
{

    @Override
    protected String getClassName()
    {
        return SavePlayedURI.class.getName();
    }
    
    @Override
    protected String getParamClassName() {
        return String.class.getName();
    }

    @Override
    protected Boolean doInBackground(String uri)
    {
        return IOCache.savePlayed(uri);
    }

}
