package com.zaltator.android.appstore.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * banner实体
 *
 */
public class Banner implements Serializable {

	/**
	 * redirect to app detail
	 */
	public static final String REDIRECT_APPDETAIL = "AppDetail";

	/**
	 * redirect to page
	 */
	public static final String REDIRECT_PAGE = "Page";

	/**
	 * redirect to download
	 */
	public static final String REDIRECT_DOWNLOAD = "Download";

	/**
	 * redirect to apps
	 */
	public static final String REDIRECT_APPS = "Apps";

	/**
	 * redirect to h5
	 */
	public static final String REDIRECT_H5 = "H5";

	/**
	 * Fixed id keeps serialized banners compatible. RedirectInfo is a non-static inner class, so
	 * serializing it also writes its enclosing Banner.
	 */
	private static final long serialVersionUID = -5520578220504781367L;

	public static final String PREFIX_BRIGHTNESS_SP = "Banner_Brightness_";
	/**
	 * 图片url对应的亮度值
	 */
	public static final HashMap<String, Integer> GLOBAL_URL_BRIGHTNESS = new HashMap<String, Integer>();

	/**
	 * banner 对应 ID
	 */
	public volatile String id;

	/**
	 * banner的标题
	 */
	public volatile String title;

	/**
	 * redirectType banner的跳转类型
	 */
	public volatile String redirectType;

	public volatile String img_url;

	@Deprecated
	public volatile String target_url;

	/**
	 * @deprecated
	 */
	@Deprecated
	public volatile String desc;

	/**
	 * 是否大banner
	 */
	public volatile boolean large_banner;

	/**
	 * RedirectInfo 实体类
	 */
	public volatile RedirectInfo redirectInfo = new RedirectInfo();

	/**
	 * 数据收集实体类
	 */
	public volatile DataCollectionInfo dataCollectionInfo = new DataCollectionInfo();
	/**
	 * banner的跳转信息
	 */
	public class RedirectInfo implements Serializable {
		/**
		 * App id 详情ID
		 */
		public volatile String AppIDforDetail;
		/**
		 * page ID 布局ID
		 */
		public volatile String PageID;
		/**
		 * Redirect URL 跳转链接
		 */
		public volatile String RedirectURL;

		/**
		 * Unlike the other list fields in these models, this one starts out null and must be
		 * null-checked.
		 */
		public volatile ArrayList<AppInfo> AppInfoList;
	}
}
