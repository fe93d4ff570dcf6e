package com.zaltator.android.appstore.model;

/**
 * app item 适配item
 *
 */
public class AppItem extends BaseModule {
	
	/**
	 * app 详细信息对象
	 */
	public volatile AppInfo appInfo;
	
}
