/*
 * Holds one catalog item (id, movie URL, name) parsed from JSON, plus a helper that turns a JSON
 * array into a list of such items.
 */
package com.ixmefen.structure;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
"id": 16854, 
"movie": "<movie url>", 
"name": "经典儿童故事"
 */
public class CatalogInfo implements JSONParsable {
	public int m_id;
	public String m_url;
	public String m_name;
	
	public void parseFromJSONObject(JSONObject jobj) {
		// A null object leaves the fields at their defaults. Missing keys give 0 for the id and ""
		// for the strings.
		if(null != jobj) {
			m_id = jobj.optInt("id");
			m_url = jobj.optString("movie");
			m_name = jobj.optString("name");
		}
	}

	/**
	 * Returns null for a null array, otherwise one entry per index. A non-object element still
	 * adds an entry with default fields.
	 */
	public static ArrayList<CatalogInfo> parseFromJSONArray(JSONArray jarr) {
		ArrayList<CatalogInfo> catalogs = null;
		if(null != jarr) {
			catalogs = new ArrayList<CatalogInfo>();
			for(int i = 0;i < jarr.length();++i) {
				CatalogInfo info = new CatalogInfo();
				info.parseFromJSONObject(jarr.optJSONObject(i));
				catalogs.add(info);
			}
		}
		return catalogs;
	}
}
