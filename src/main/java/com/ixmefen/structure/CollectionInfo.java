/*
 * Parses a collection's status and score from JSON; the score is doubled, so 5 becomes 10, and a
 * missing score stays 0.
 */
package com.ixmefen.structure;

import org.json.JSONObject;

/*{"status": "invisible", "score": 5}*/
public class CollectionInfo implements JSONParsable {
	public String m_status;
	public int m_score;

	public void parseFromJSONObject(JSONObject jobj) {
		if (null != jobj) {
			m_status = jobj.optString("status");
			m_score = jobj.optInt("score") * 2;
		}
	}
}
