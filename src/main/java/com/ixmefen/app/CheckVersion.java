/*
 * Fetches the update config over HTTP off the UI thread, sending If-Modified-Since when a previous
 * Last-Modified value is passed in. It hands the parsed VersionInfo, or null on any failure, to
 * the listener in onPostExecute.
 */
package com.ixmefen.app;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.ixmefen.utility.HttpWorker;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONObject;

public class CheckVersion extends AsyncTask<String, Void, VersionInfo>	
{
	public static final String URL = "https://download.example/emulebase/androidupdate.conf";
	public static final long CHECK_VERSION_INTERVAL = DateUtils.DAY_IN_MILLIS;
	
	public static interface Listener
	{		
		void onGetVersionInfo( VersionInfo versionInfo );
	}
	
	private Listener m_listener;
	
	public CheckVersion( Context context, Listener listener )
	{
		m_listener = listener;		
	}
	
	@Override
	protected VersionInfo doInBackground(String... strings)
	{
		// Only the first argument is read, as the stored Last-Modified value; a null or empty
		// value sends no conditional header.
		String lastModified = null == strings ? null : strings[0];
		
		VersionInfo versionInfo = null;
		
		Header[] reqHeaders = null;
		
		if (null != lastModified && 0 < lastModified.length())
		{
			reqHeaders = new Header[1];
			reqHeaders[0] = new BasicHeader("if-modified-since", lastModified);			
		}
		
		HttpResponse httpResponse = HttpWorker.Execute("GET", URL, reqHeaders, false);		
		if(null != httpResponse){
			CharArrayBuffer buff = HttpWorker.HttpResponseToCABuff(httpResponse);
			if (null != buff )
			{
				try
				{
					// A missing Last-Modified header, a body that is not JSON, or a JSON object
					// lacking any Info field throws here and leaves the result null.
					versionInfo = new VersionInfo(httpResponse.getFirstHeader("last-modified").getValue(), new JSONObject(buff.toString()));
				}
				catch (Exception e)
				{
				
				}
			}
		}
		
		
		return versionInfo;		
	}

	@Override
	protected void onPostExecute(VersionInfo versionInfo)
	{
		if ( null != m_listener )
		{
			m_listener.onGetVersionInfo(versionInfo);
		}		
	}
}
