/*
 * Base for paged JSON result sets: it reads "total" and builds one element for each entry of
 * "results" through the subclass's createElement.
 */
package com.ixmefen.structure;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SetInfo<T> implements JSONParsable
{
	public ArrayList<T>m_elements;
	public int m_total;
	
	abstract protected T createElement();

	@Override
	public void parseFromJSONObject(JSONObject jo) 
	{		
		if(jo!=null)
		{
			// m_total comes from the response and need not equal the number of parsed elements.
			m_total = jo.optInt("total");
			JSONArray ja = jo.optJSONArray("results");		
			// Whenever jo is non-null, the list is replaced by a fresh one, which is empty if
			// "results" is absent.
			m_elements = new ArrayList<T>();
			if(ja!=null && ja.length()>0)
			{
				for(int i=0 ;i<ja.length() ;i++)
				{
					// T must implement JSONParsable, or the cast below throws ClassCastException;
					// a non-object entry is parsed as null and still added with default fields.
					T t = createElement();
					((JSONParsable)t).parseFromJSONObject(ja.optJSONObject(i));	
					m_elements.add(t);
				}
			}
		}			
	}
}
