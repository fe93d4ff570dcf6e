/*
 * Record for one section of apps: title and its alignment, list style, ad fields, batch download
 * flag, the apps themselves and tracking info.
 */
package com.zaltator.android.appstore.model;

import java.util.ArrayList;

/**
 * app section 分类
 *
 */
public class AppSection extends BaseModule {
	
	private static final long serialVersionUID = 2931162614232862931L;
	
	/**
	 * 水平的轮播连接
	 */
	public static final int LIST_STYLE_QUATARY_HORIZONTAL = 0;
	
	/**
	 * 排行
	 */
	public static final int LIST_STYLE_TRIPLE_RANK = 2;
	
	/**
	 * 推荐
	 */
	public static final int LIST_STYLE_TRIPLE_RCMD = 1;
	
	/**
	 * 垂直列表
	 */
	public static final int LIST_STYLE_VERTICAL_LIST = 3;
	
	/**
	 * 热门主题
	 */
	public static final int THEME_HOT = 0;
	
	/**
	 * ranking 排行
	 */
	public static final int THEME_RANK = 1;

	/**
	 * The default for titleAlign, so a new section hides its title until titleAlign is set.
	 */
	public static final String TITLE_HIDDEN = "None";
	
	/**
	 * Section左对齐
	 */
	public static final String TITLE_SMALL = "Left";
	
	/**
	 * Section 居中
	 */
	public static final String TITLE_CENTER = "Center";
	
	/**
	 * section ID
	 */
	public volatile String id;
	
	/**
	 * section的title
	 */
	public volatile String title;
	
	public volatile String rankBackground;

	public volatile String titleAlign = TITLE_HIDDEN;

	public volatile String img_url;

	public volatile String adcontent;

	public volatile String adurl;

	public volatile int style;
	
	/**
	 * 是否批量下载
	 */
	public volatile boolean batchDownload = false;
	
	/**
	 * Starts empty, so callers can add apps without a null check.
	 */
	public volatile ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	
	/**
	 * Each section gets its own DataCollectionInfo, which starts with a null Type and ID 0.
	 */
	public volatile DataCollectionInfo dataCollectionInfo = new DataCollectionInfo();
	
    /**
     * Empties the apps list when the section is finalized, then runs the superclass finalizer.
     */
    @Override
	protected void finalize() throws Throwable {
    	apps.clear();
		super.finalize();
	}
}
