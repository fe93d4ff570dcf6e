/*
 * Carries the Class of a JsonSerializable type, so that type can be passed as a JsonTypeRef.
 */
package com.zaltator.android.appstore.json;

/**
 * json 类型
 *
 */
public class JsonTypeHolder<T extends JsonSerializable> implements JsonSerializable.JsonTypeRef<T> {
	/**
	 * json类型
	 */
	Class<T> clazz;
	
	public JsonTypeHolder(Class<T> clazz) {
		this.clazz = clazz;
	}

}
