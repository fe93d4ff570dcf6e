package com.zaltator.android.appstore.behavior;

import org.json.JSONException;
import org.json.JSONObject;

import com.zaltator.android.appstore.json.JsonModel;
import com.zaltator.android.appstore.json.JsonTypeHolder;

public class EventInfo extends JsonModel {
	public static JsonTypeHolder<EventInfo> creator = new JsonTypeHolder<EventInfo>(
			EventInfo.class);
	public int code = 5;
	public String data = "";

	public EventInfo() {
	}

	/**
	 * The code argument only becomes a prefix of data, e.g. (7, "x") gives "7;x"; the code field
	 * stays 5.
	 */
	public EventInfo(int code, String text) {
		this.data = (code + ";" + text);
	}

	public void fillJson(JSONObject json) throws JSONException {
		json.put("a", this.code);
		// Key b is left out when data is null or empty.
		if ((this.data != null) && (!this.data.equals("")))
			json.put("b", this.data);
	}
}
