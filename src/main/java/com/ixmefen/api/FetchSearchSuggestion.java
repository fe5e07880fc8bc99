/*
 * Requests suggestions for a query string and turns the plain-text body, one suggestion per line,
 * into a list of string pairs. It calls HttpWorker directly rather than going through FetchJSON,
 * so nothing is cached.
 */
package com.ixmefen.api;

import android.util.Pair;

import com.ixmefen.utility.HttpWorker;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.CharArrayBuffer;

public class FetchSearchSuggestion extends AsyncTask<String, Void, ArrayList<Pair<String, String> > >
{
    @Override
    protected String getClassName() {
        return FetchSearchSuggestion.class.getName();
    }

    @Override
    protected String getParamClassName() {
        return String.class.getName();
    }

    @Override
    protected ArrayList<Pair<String, String> > doInBackground(String param) 
    {
        String url = URLBuilder.buildSearchSuggestionURL(param);
        
        HttpResponse response = HttpWorker.Execute("GET", url, 
                URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.SEARCH_SUGGESTION_URL_FORMAT]);
        // Null from the request or from reading the body means failure and returns null; a
        // readable but empty body returns an empty list instead.
        if (response == null)
        {
            return null;
        }
        
        CharArrayBuffer cab = HttpWorker.HttpResponseToCABuff(response);
        if (cab == null)
        {
            return null;
        }
        
        ArrayList<Pair<String, String> > suggestions = new ArrayList<Pair<String, String> >();
        BufferedReader br = new BufferedReader(new CharArrayReader(cab.toCharArray()));
        try 
        {
            for (String line = br.readLine(); line != null; line = br.readLine())
            {
                // the last field is the second value, the fields before it form the first
                String fields[] = line.split("[ ,\t]");
                // Example: "star wars,12" splits into three fields and becomes ("star wars",
                // "12"). "abc," loses its trailing empty field and leaves one field, so that line
                // is skipped.
                if (fields == null || 2 > fields.length)
                {
                    continue ;
                }
                
                StringBuffer buffer = new StringBuffer();
                for (int i=0; i<fields.length - 1; ++i)
                {
                    if (0 < buffer.length())
                    {
                        buffer.append(" ");
                    }
                    buffer.append(fields[i]);
                }
                suggestions.add(new Pair<String, String>(buffer.toString(), fields[fields.length - 1]));
            }
        }
        catch (IOException e) 
        {
            // On a read error, the lines gathered so far are still returned.
            e.printStackTrace();
        }
        
        return suggestions;
    }

}
