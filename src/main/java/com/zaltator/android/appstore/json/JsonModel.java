/*
 * Builds a fresh JSONObject through the subclass's fillJson and returns its text. If a
 * JSONException is thrown partway, the fields filled before it are kept.
 */
package com.zaltator.android.appstore.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json model类，实现JsonSerializable通用接口
 *
 */
public abstract class JsonModel extends JsonBase implements JsonSerializable {
	
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
        	fillJson(json);
        } catch (JSONException e) {
        	// ignored, returns what was filled so far
        }
        return json.toString();
    }
}
