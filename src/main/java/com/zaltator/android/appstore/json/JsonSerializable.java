package com.zaltator.android.appstore.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * obj转json接口
 *
 */
public interface JsonSerializable {
	
	/**
	 * 把数据转换为json对象
	 * @param json
	 * @throws JSONException
	 */
	void fillJson(JSONObject json) throws JSONException;
	
	/**
	 * 泛型类型标记
	 * @param <T>
	 */
	interface JsonTypeRef<T extends JsonSerializable> {}
	
}
