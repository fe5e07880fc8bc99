/*
 * Wraps one Apache HTTP client with a pooled, thread-safe connection manager, fixed timeouts and a
 * cookie store. init must run before Execute. Execute returns a response only for status 200 and
 * returns null for any other status or failure; it can share cookies through a context that holds
 * the store.
 */
package com.ixmefen.utility;

import android.content.Context;
import android.os.Build;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClient
{
	/**
	 * This stays null until init runs, so Execute on an uninitialized object fails inside its try
	 * and returns null.
	 */
	private DefaultHttpClient  m_DefaultHttpClient;
	private HttpContext   m_HttpCtx;
	private CookieStore   m_cs; 
	
	/**
	 * Both timeouts are in milliseconds: 5 seconds to connect, and 5 seconds without data while
	 * reading.
	 */
	public static final int CONNECTION_TIMEOUT = 5*1000;  	//链接超时: 5秒
	public static final int READ_TIMEOUT       = 5*1000;
	
	public HttpClient()
	{
	}
	
	public void init(Context ctx)
	{
        HttpParams httpParams = new BasicHttpParams();
        // At most 20 pooled connections in total across all hosts; no per-host limit is set here.
        ConnManagerParams.setMaxTotalConnections(httpParams, 20); //最大连接数: 20 
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
        
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // The user agent is the device model with spaces replaced by underscores, then the Android
        // release, then the app's version name, which is "" if the lookup fails.
        HttpProtocolParams.setUserAgent(httpParams, 
        		Build.MODEL.replace(" ", "_")+" android/"+ Build.VERSION.RELEASE+" emulebase/"+Global.getAppVersionName(ctx));
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",  PlainSocketFactory.getSocketFactory(), 80));
        // Only http and https are registered, so a request with any other scheme fails in execute.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        m_cs  = new BasicCookieStore();
        m_HttpCtx = new BasicHttpContext();
        // Requests that run with this context read and write cookies in m_cs, which getCookieStore
        // exposes to callers.
        m_HttpCtx.setAttribute(ClientContext.COOKIE_STORE, m_cs);

        // The manager and the client use the same params, so the timeouts and the user agent apply
        // to every request.
        m_DefaultHttpClient = new DefaultHttpClient(cm, httpParams);    
	}
	
	public CookieStore getCookieStore(){return m_cs;}

	//=====================Process Request=============================
	public HttpResponse Execute(HttpUriRequest request, boolean bKeepAlive)
	{
		HttpResponse response = null;
		
		try {
			// The shared context, and with it m_cs, is used only when bKeepAlive is true;
			// otherwise the client uses a fresh default context with its own cookie store,
			// separate from m_cs.
			response = GetDefaultHttpClient().execute(request, bKeepAlive?m_HttpCtx:null);
			
	        // Any status other than 200, including other 2xx codes, makes the method return null.
	        if( HttpStatus.SC_OK!=response.getStatusLine().getStatusCode())
	        {	        	
	        	// The body is read to its end so the connection goes back to the pool; a
	        	// connection left leased blocks every later request to that host.
	        	if (response.getEntity() != null)
	        		response.getEntity().consumeContent();
	        	response = null;
	        }            
	    }
	    catch(Exception e)
	    {
	    	// Network errors and timeouts are printed and turned into null, so callers cannot tell
	    	// them apart from a bad status.
	    	e.printStackTrace();
	    	response = null;
	    }
		
		return(response);		
	}
	
	public DefaultHttpClient GetDefaultHttpClient(){return m_DefaultHttpClient;}
}
