/*
 * Holds the update description read from the version config: the response's Last-Modified value
 * plus an Info record with version code and name, checksum, description, download URI and a list
 * of version ranges. It is built either from fetched JSON or from SharedPreferences, and save
 * writes it back in the same shape. Info.toJSON produces the same keys the JSON constructor reads,
 * so a saved copy parses again.
 */
package com.ixmefen.app;

import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo
{
	public static class Info
	{
		public static final String VERSION_CODE_JSON_NAME = "version_code";
		public static final String VERSION_NAME_JSON_NAME = "version_name";
		public static final String MD5_JSON_NAME = "md5";
		public static final String DESCRIPTION_JSON_NAME = "description";
		public static final String FIRST_JSON_NAME = "first";
		public static final String LAST_JSON_NAME = "last";
		public static final String COERCIVE_VERSIONS_JSON_NAME = "coercive_versions";
		public static final String APK_URI_JSON_NAME = "apk_uri";
		
		public int m_versionCode;
		public String m_versionName;
		public String m_md5;
		public String m_description;	
		/**
		 * Each pair is (first, last) from one element of coercive_versions.
		 */
		public ArrayList<Pair<Integer, Integer>> m_coerciveVersions;
		public String m_apkUri;
	
		/**
		 * Empty record with no fields set beyond an empty range list.
		 */
		public Info()
		{
			m_coerciveVersions = new ArrayList<Pair<Integer,Integer>>();
		}
		
		/**
		 * Every key is required: a missing or mistyped field throws JSONException and no Info is
		 * produced.
		 */
		public Info( JSONObject jsonInfo ) throws JSONException
		{
			m_coerciveVersions = new ArrayList<Pair<Integer,Integer>>();
			m_versionCode = jsonInfo.getInt(VERSION_CODE_JSON_NAME);
			m_versionName = jsonInfo.getString(VERSION_NAME_JSON_NAME);
			m_md5 = jsonInfo.getString(MD5_JSON_NAME);
			m_description = jsonInfo.getString(DESCRIPTION_JSON_NAME);
			JSONArray jsonCoerciveVersions = jsonInfo.getJSONArray(COERCIVE_VERSIONS_JSON_NAME);
			for(int i = 0; i < jsonCoerciveVersions.length(); i++){
				JSONObject jsonCoercive = jsonCoerciveVersions.getJSONObject(i);
				m_coerciveVersions.add(new Pair<Integer, Integer>(jsonCoercive.getInt(FIRST_JSON_NAME), jsonCoercive.getInt(LAST_JSON_NAME)));
			}
			m_apkUri = jsonInfo.getString(APK_URI_JSON_NAME);	
		}
		
		public JSONObject toJSON() throws JSONException
		{
			JSONObject jsonInfo = new JSONObject();
			jsonInfo.put(VERSION_CODE_JSON_NAME, m_versionCode);
			jsonInfo.put(VERSION_NAME_JSON_NAME, m_versionName);
			jsonInfo.put(MD5_JSON_NAME, m_md5);
			jsonInfo.put(DESCRIPTION_JSON_NAME, m_description);
			JSONArray jsonCoerciveVersions = new JSONArray();
			for(Pair<Integer, Integer> coercive : m_coerciveVersions){
				JSONObject jsonCoercive = new JSONObject();
				jsonCoercive.put(FIRST_JSON_NAME, coercive.first);
				jsonCoercive.put(LAST_JSON_NAME, coercive.second);
				jsonCoerciveVersions.put(jsonCoercive);
			}
			jsonInfo.put(COERCIVE_VERSIONS_JSON_NAME, jsonCoerciveVersions);
			jsonInfo.put(APK_URI_JSON_NAME, m_apkUri);
			
			return jsonInfo;
		}
	}
	
	public static final String LAST_MODIFIED = "lastModified";
	public static final String INFO = "info";

	public String m_lastModified;
	public Info m_Info;
	
	public VersionInfo(String lastModified, JSONObject jsonInfo) throws JSONException
	{
		m_lastModified = lastModified;
		m_Info = new Info(jsonInfo);
	}
	
	/**
	 * With null prefs both fields stay null; otherwise the stored info string is parsed, and a
	 * stored value that is not valid Info JSON throws JSONException.
	 */
	public VersionInfo(SharedPreferences prefs) throws JSONException
	{
		if(null != prefs){
			m_lastModified = prefs.getString(LAST_MODIFIED, "");
			String strInfo = prefs.getString(INFO, "");
			JSONObject jsonInfo = new JSONObject(strInfo);
			m_Info = new Info(jsonInfo);
		}
	}
	
	public void save(SharedPreferences prefs) throws JSONException
	{
		if(null != prefs){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(LAST_MODIFIED, m_lastModified);
			// Info is skipped when null, while the Last-Modified string is always written, even if
			// null.
			if(null != m_Info){
				editor.putString(INFO, m_Info.toJSON().toString());
			}			
			// commit writes synchronously, and its success result is not checked.
			editor.commit();
		}
	}
}
