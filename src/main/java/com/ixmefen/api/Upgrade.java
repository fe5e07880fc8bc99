/*
 * Streams a GET response body into the new-version temp file in BLOCK_SIZE chunks and publishes a
 * (bytes so far, declared total) pair after each chunk. It yields true when the byte count equals
 * the declared Content-Length, false when it differs, or null when nothing could be downloaded.
 */
package com.ixmefen.api;

import android.util.Pair;

import com.ixmefen.utility.Global;
import com.ixmefen.utility.HttpWorker;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class Upgrade extends AsyncTask<String, Pair<Integer, Integer>, Boolean> //pair<current, total>
{
	public static final int BLOCK_SIZE = 4096;
	
	@Override
	protected Boolean doInBackground(String strUrl)
	{
		HttpResponse httpResponse = HttpWorker.Execute("GET", strUrl, false);
		
		if(null != httpResponse){
			final HttpEntity entity = httpResponse.getEntity();
			if(null != entity)
			{
				final long nContentLen = entity.getContentLength();
				
				// A missing (-1) or zero length skips the download and ends in the null result.
				if(0 < nContentLen)
				{
					try
					{
						final InputStream in = entity.getContent();
						final FileOutputStream out = new FileOutputStream(Global.PrivateStorge.GetNewVersionTempPath());
						
						byte[] buffer = new byte[BLOCK_SIZE];
						int nReadLen = 0;
						int nTotal = 0;
						
						while (-1 != (nReadLen = in.read(buffer)))
						{
							out.write(buffer, 0, nReadLen);
							nTotal += nReadLen;
							publishProgress(new Pair<Integer, Integer>(nTotal, (int)nContentLen));
						}
															
						in.close();
						out.close();
						
						// For example, a declared length of 10000 with 9000 bytes read before end
						// of stream gives false.
						return (nTotal == nContentLen);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}				
			}
		}	
		
		return null;		
	}
	
	@Override
	protected String getClassName()
	{
		return Upgrade.class.getName();
	}
	
	@Override
	protected String getParamClassName()
	{	
		return String.class.getName();	
	}
}
