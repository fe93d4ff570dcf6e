/*
 * Serializable record for one ad icon: weight, title, image link, target and page ID, plus two
 * type constants, category and page.
 */
package com.zaltator.android.appstore.model;

import java.io.Serializable;

/**
 * ad icon 图标
 *
 */
public class AdIcon implements Serializable {
	
	/**
	 * A fixed version keeps serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 6260611216581731233L;
	
	/**
	 * 分类
	 */
	public static final String TYPE_CATEGORY = "category";

	/**
	 * page ID
	 */
	public static final String TYPE_PAGE = "page";
	
	/**
	 * 权重
	 */
	public volatile int weight;
	
	/**
	 * 显示名
	 */
	public volatile String title;
	
	/**
	 * 图片连接
	 */
	public volatile String img_url;
	
	/**
	 * 跳转目标
	 */
	public volatile String target;
	
	/**
	 * 页面id
	 */
	public volatile String pageID;
	
}
