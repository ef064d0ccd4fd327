package com.fenrora.mine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book newly read since the last sync of the reading statistics: its history id, title and
 * format name.
 */
public class ReaderBook {
	public String id;
	public String title;
	public String type;

	public JSONObject toJsonObj() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("title", title);
		obj.put("type", type);
		return obj;
	}
}
