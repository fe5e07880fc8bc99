package com.ixmefen.structure;

import org.json.JSONObject;

/**
 * To make it easier to parse json object into plain object.
 */
public interface JSONParsable {
	/**
	 * Fills this object's fields from the object. The implementations here change nothing when it
	 * is null.
	 */
	public void parseFromJSONObject(final JSONObject object);
}
