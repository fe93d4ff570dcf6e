/*
 * Keeps one PreferencesCenter per name in a static map and resolves each instance to an
 * app-private SharedPreferences file named by a fixed prefix plus that name.
 */
package com.zaltator.android.appstore.preferences;

import android.content.SharedPreferences;

import com.zaltator.android.appstore.AppStoreWrapper;

import java.util.HashMap;

public class PreferencesCenter {
	// 存放HashMap，key为PreferencesFile的name，value即为对应PreferencesFile的PreferencesCenter
	private static HashMap<String, PreferencesCenter> instances = new HashMap<String, PreferencesCenter>();
	// 具体PreferencesFile的name
	private String name = "";
	
	/**
	 * 获取PreferenceFile的请写此类实例
	 * @param name 特定PreferenceFile的名称
	 * @return 对应PreferenceFile的PreferencesCenter实例
	 */
	public synchronized static PreferencesCenter getInstance(String name) {
		// The map only ever stores non-null values, so null here means the name is new. Both
		// overloads lock the class, so two threads cannot create two instances for one name.
		if (instances.get(name) == null) {
			// 先通过默认的构造函数创建新PreferenceCenter示例，并带入对应PreferencesFile的name,最后放入Cache中
			PreferencesCenter instance = new PreferencesCenter();
			instance.name = name;
			instances.put(name, instance);
		}
		return instances.get(name);
	}

	/**
	 * 获取默认PreferenceFile的请写此类实例
	 * @return PreferenceFile的PreferencesCenter实例
	 */
	public synchronized static PreferencesCenter getInstance() {
		return getInstance("");
	}

	/**
	 * @return 获取特定PreferencesFile对应的SharedPreferences实例
	 */
	public SharedPreferences getPreferences() {
		// The file is fetched again on each call; mode 0 keeps it private to the app. For example,
		// data_collect maps to SharedPreferencesCenterdata_collect.
		return AppStoreWrapper.getInstance().getApplicationContext().getSharedPreferences("SharedPreferencesCenter" + this.name, 0);
	}

}
