/*
 * Shows one web page in a WebView, with a loading panel that shows the percent loaded and is
 * swapped for the page once progress reaches 100. onCreate gets the URL, sets up the WebView and
 * its progress and navigation clients, applies the scale for the current orientation and only then
 * loads the URL. onSaveInstanceState writes the URL under the same "urlText" key that onCreate
 * reads, so a recreated activity loads the same page. Pause and resume stop and restart the
 * WebView timers and call WebView's onPause and onResume through reflection.
 */
package com.ixmefen.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;

public class WebBrowserActivity extends CaptionActivity {

	public WebBrowserActivity(){}
	
	@Override
	public int getLayoutResourceID() {
		return R.layout.web_browser_page;
	}
	
	/** URL to load */
	private String m_url;
	
	@Override
	public void onCreate(Bundle icicle) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(icicle);
	    // A non-null icicle means the activity is being recreated, and its saved "urlText" is used
	    // in place of the intent's. If neither bundle exists, or the key is absent, m_url stays
	    // null.
	    if (icicle == null) {
	        icicle = getIntent().getExtras();
	    }
	    if (icicle != null) {
	    	// Get the URL from the saved state or the starting intent
	    	m_url = icicle.getString("urlText");
	    }
		WebView web = (WebView) findViewById(R.id.browser);
		web.getSettings().setJavaScriptEnabled(true);
		// 自适应不同屏幕分辨率
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		final TextView loadingTextView = (TextView)findViewById(R.id.text);
		final WebView webView = web;
	    web.setWebChromeClient(new WebChromeClient(){
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	        	progressBar.setProgress(newProgress);
		    	loadingTextView.setText(getString(R.string.loading_now)+": "+newProgress+"%");
		    	// At 100 the panel swap is posted to a Handler on the calling thread's looper, so
		    	// it runs after this callback has returned rather than inside it.
		    	if(100 == newProgress) {
		    		Handler h = new Handler();
		    		h.post(new Runnable(){
						public void run() {
							findViewById(R.id.loading_view).setVisibility(View.GONE);
							webView.setVisibility(View.VISIBLE);
						}
		    		});
		    	}
	            super.onProgressChanged(view, newProgress);
	        }
	    });
	 
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onLoadResource(WebView view, String url){
				super.onLoadResource(view, url);
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				// A resource with the ixmefen scheme opens UrlSchemeActivity. The page itself keeps
				// loading.
				if(scheme.toLowerCase().equals("ixmefen")){
					Intent intent = new Intent(WebBrowserActivity.this, UrlSchemeActivity.class);
					intent.setData(uri);
					startActivity(intent);
				}
			}
		});
		// Called directly so the orientation-based initial scale is set before the first loadUrl;
		// later the system calls it only for changes.
		onConfigurationChanged(getResources().getConfiguration());
		web.loadUrl(m_url);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it on the browser view. Any
	 * exception, such as a missing method, is printed and otherwise ignored.
	 */
	private void callHiddenWebViewMethod(String name){   
		WebView webView = (WebView) findViewById(R.id.browser);
		Method method;
		try {
			method = WebView.class.getMethod(name);
			method.invoke(webView);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		WebView webView = (WebView) findViewById(R.id.browser);
		webView.pauseTimers();
 		callHiddenWebViewMethod("onPause");
		// When the activity is finishing, the page is replaced by about:blank so its content stops
		// before onDestroy destroys the view.
		if (isFinishing()) {
	         webView.loadUrl("about:blank");
	     }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WebView webView = (WebView) findViewById(R.id.browser);
		webView.resumeTimers();
		callHiddenWebViewMethod("onResume");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep the URL so it can be restored
	    outState.putString("urlText", m_url);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Portrait sets an initial scale of 39 percent and landscape 57 percent; any other
		// orientation leaves the scale unchanged.
		if(Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) 
			((WebView)findViewById(R.id.browser)).setInitialScale(39);
		else if(Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation)
			((WebView)findViewById(R.id.browser)).setInitialScale(57);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebView view = (WebView)findViewById(R.id.browser); 
		// The view is destroyed after super.onDestroy and must not be used afterwards.
		view.destroy();
	}
}
