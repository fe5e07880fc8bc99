/*
 * Static helpers that turn org.json arrays into ArrayLists in index order, one element for each
 * array slot.
 */
package com.ixmefen.structure;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Turns JSON arrays into lists. A null array gives an empty list.
 */
class JSONParser
{
	/**
	 * Each element is built by the builder and filled through JSONParsable, so T must be one.
	 */
	public static <T> ArrayList<T> parseFromJSONArray(JSONArray ja, TBuilder<T> builder)
	{
		ArrayList<T> list = new ArrayList<T>();
		if(ja != null)
		{
			for(int i = 0; i < ja.length(); i++)
			{
				// Each slot gets a fresh instance from the builder, so no two entries of the list
				// share an element.
				T t = builder.build();
				((JSONParsable)t).parseFromJSONObject(ja.optJSONObject(i));
				list.add(t);
			}
		}
		return list;
	}

	public static ArrayList<String> parseStringArray(JSONArray ja)
	{
		ArrayList<String> list = new ArrayList<String>();
		if(ja != null)
		{
			for(int i = 0; i < ja.length(); i++)
				list.add(ja.optString(i));
		}
		return list;
	}
}
