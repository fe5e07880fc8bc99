/*
 * Sends HTTP GET or POST requests through the shared client from Global and turns successful
 * responses into text or bitmaps. Each Execute overload passes null for the entity or headers it
 * lacks and calls the five-argument version. That version sorts the query parameters, builds the
 * request and returns the response only when the status is 200, otherwise null. Callers then hand
 * the response to HttpResponseToCABuff to get UTF-8 text, or to HttpResponseToBitmap or
 * HttpResponseToAvatar to decode an image through bitmapDecodeFromInputStream.
 */
package com.ixmefen.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.CharArrayBuffer;

public class HttpWorker {
	public static final int BUFFER_SIZE = 4096;
	
	public static HttpResponse Execute(
			String httpMethod, 
			String httpUrl, 
			boolean cached) 
	{
		return Execute(httpMethod, httpUrl, null, null, cached);
	}
	
	public static HttpResponse Execute(
			String httpMethod, 
			String httpUrl, 
			Header[] httpHeaders,
			boolean cached) 
	{
		return Execute(httpMethod, httpUrl, null, httpHeaders, cached);
	}
	
	public static HttpResponse Execute(
			String httpMethod, 
			String httpUrl, 
			HttpEntity httpEntity,
			boolean cached)
	{
		return Execute(httpMethod, httpUrl, httpEntity, null, cached);
	}
	
	/**
	 * The cached flag goes unchanged to the shared client's Execute; headers are added in array
	 * order, and the entity is attached only for POST.
	 */
	public static HttpResponse Execute(
			String httpMethod, 
			String httpUrl, 
			HttpEntity httpEntity,
			Header[] httpHeaders,
			boolean cached) 
	{
		HttpUriRequest httpRequest = null;
		try {
			// 对URL参数进行排序
			String[] arrays = httpUrl.split("\\?");
			if (arrays != null && 2 == arrays.length) {
				final String baseUrl = arrays[0];
				final String params = arrays[1];
				final String sortedParams = StringHandle.sortBySplitor(params, "&");
				httpUrl = new StringBuffer().append(baseUrl).append("?").append(sortedParams).toString();
			}
			
			URI uri = new URI(httpUrl);
			if(httpMethod.equals("GET")) {
		        httpRequest = new HttpGet(uri);
		    } else if(httpMethod.equals("POST")) {
		        httpRequest = new HttpPost(uri);
		    	((HttpPost)httpRequest).setEntity(httpEntity);
		    }

		    if (null != httpHeaders) {
		    	for (int i = 0; i < httpHeaders.length; ++i) {
		    		httpRequest.addHeader(httpHeaders[i]);
		    	}
		    }
		    
		    HttpResponse httpResponse = Global.GetHttpClient().Execute(httpRequest, cached);
		    // A null response, a missing status line and any status other than 200 all end in the
		    // null return below, so callers cannot tell these cases apart.
		    if (null != httpResponse) {
			    StatusLine statusLine = httpResponse.getStatusLine();
				if (null != statusLine && HttpStatus.SC_OK == statusLine.getStatusCode()) {
					return httpResponse;
				}
		    }
		} catch (URISyntaxException e) {
			// A URL that is not a valid URI is only logged, and the method returns null.
			e.printStackTrace();
		}

		return null;
	}
	
	public static CharArrayBuffer HttpResponseToCABuff(
			HttpResponse httpResponse) 
	{
		CharArrayBuffer result = null;
		
		try {
			HttpEntity httpEntity = httpResponse.getEntity();
			if(null != httpEntity) {
				// The body is decoded as UTF-8 whatever charset the response declares, and read in
				// BUFFER_SIZE chunks until end of stream.
				InputStream inputStream = httpEntity.getContent();
				
				Reader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				
				result = new CharArrayBuffer(BUFFER_SIZE);
				
				char[] buffer = new char[BUFFER_SIZE];
			    int len;  
			    while (-1 != (len = streamReader.read(buffer))) {  
			        result.append(buffer, 0, len);  
			    }
			    
			    streamReader.close();
			    inputStream.close();
			}
	    } catch(Exception e) {
	    	// If reading fails after the buffer is created, the partly filled buffer is returned;
	    	// a failure before that, or a response without an entity, gives null.
	    	e.printStackTrace();
	    }
		return result;
	}
	
	
	public static Bitmap HttpResponseToBitmap(HttpResponse httpResponse, boolean cached) {
		Bitmap bitmap = null;

		HttpEntity httpEntity = httpResponse.getEntity();
		if(null != httpEntity) {
			try {
				InputStream inputStream = httpEntity.getContent();
				
				// A null bitmap results from a missing entity, a body that cannot be decoded, or a
				// logged exception while reading.
				bitmap = bitmapDecodeFromInputStream(inputStream);
				
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap HttpResponseToAvatar(HttpResponse httpResponse) {
		Bitmap bitmap = null;

		HttpEntity httpEntity = httpResponse.getEntity();
		if(null != httpEntity) {
			try {
				InputStream inputStream = httpEntity.getContent();
				
				bitmap = bitmapDecodeFromInputStream(inputStream);
				
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap bitmapDecodeFromInputStream(InputStream inStream) {
		Bitmap bitmap = null;
		try {
			// BitmapFactory.decodeStream returns null for data it cannot decode; an
			// OutOfMemoryError is not handled here and reaches the caller.
			bitmap = BitmapFactory.decodeStream(inStream);
		} catch (OutOfMemoryError e) {
			throw e;
		}
		return bitmap;
	}
}
