/*
 * Serializable year, month and day record filled from a JSON date object.
 */
package com.ixmefen.structure;

import java.io.Serializable;

import org.json.JSONObject;

/*"year": "1990", "month": "5", "day": 23*/
public class DateInfo implements JSONParsable, Serializable {

	private static final long serialVersionUID = 1L;
	
	public DateInfo() {}

	public int m_year;
	public int m_month;
	public int m_day;

	@Override
	public void parseFromJSONObject(JSONObject obj) {
		// optInt converts numeric strings, so "1990" gives 1990. Missing fields, or a null object,
		// leave the value at 0.
		if(null != obj) {
			m_year = obj.optInt("year");
			m_month = obj.optInt("month");
			m_day = obj.optInt("day");
		}
	}
}
