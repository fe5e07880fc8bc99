/*
 * Downloads the API URL configuration, a Java-serialized list read by URLBuilder.URLSet. It stores
 * the result locally as a serialized URLSet together with the response's last-modified value. On
 * the next run that stored value is sent back as if-modified-since. Any exception while reading or
 * writing is swallowed, and the task always returns null.
 */
package com.ixmefen.api;

import com.ixmefen.utility.Global;
import com.ixmefen.utility.HttpWorker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

/**
 * 这个类获取API的URL配置，并保存到本地
 *
 */
public class FetchAPIURL extends AsyncTask<Void, Void, Void>{

	public static final String URL = "https://download.vendor.example/emulebase/ApiUrls.conf";
	
    public static final String LAST_MODIFIED_HEADER_NAME = "last-modified";
    public static final String IF_MODIFIED_SINCE_HEADER_NAME = "if-modified-since";

	@Override
	protected String getClassName() {
		return FetchAPIURL.class.getName();
	}

	@Override
	protected String getParamClassName() {
		return Void.class.getName();
	}

	@Override
	protected Void doInBackground(Void param) {
		String dateString = URLBuilder.URLSet.getInstance().m_lastModified;
		Header[] headers=null;
		// Only a non-empty stored date adds the header; otherwise headers stays null and a plain
		// GET is sent.
		if( dateString!=null && dateString.length()>0 ){
			BasicHeader datehead = new BasicHeader(IF_MODIFIED_SINCE_HEADER_NAME,dateString);
			headers = new Header[1];
			headers[0] = datehead;
		}
    	HttpResponse rsp = HttpWorker.Execute("GET", URL, headers, false);
		if (rsp != null) {
			HttpEntity entity = rsp.getEntity();
			if (  entity != null ){
				try {
					InputStream instream = entity.getContent();
					// The file holds an ArrayList of Strings: no other class is resolved.
					ObjectInputStream in = new ObjectInputStream(instream) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							if (!desc.getName().equals(ArrayList.class.getName()) && !desc.getName().equals(String.class.getName())) {
								throw new InvalidClassException(desc.getName(), "not in the API URL file");
							}
							return super.resolveClass(desc);
						}
					};
					URLBuilder.URLSet tmpurlset = new URLBuilder.URLSet(in);
					in.close();
					Header lastModified = rsp.getFirstHeader(LAST_MODIFIED_HEADER_NAME);
					// A response without last-modified stores null, so the next run sends no
					// if-modified-since header.
					tmpurlset.m_lastModified = lastModified != null ? lastModified.getValue() : null;
					// The file is opened only after the whole list has been parsed, so a malformed
					// download throws before the stored copy is touched.
					try (FileOutputStream out_file = new FileOutputStream(Global.PrivateStorge.GetAPIURLSetPath())) {
						ObjectOutputStream out_object = new ObjectOutputStream(out_file);
						out_object.writeObject(tmpurlset);
						out_object.flush();
						out_object.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

}
