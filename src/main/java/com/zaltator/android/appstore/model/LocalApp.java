/*
 * Holds one installed app's icon, label, size, apk and ApplicationInfo.
 */
package com.zaltator.android.appstore.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

/**
 * Local App 本地app
 *
 */
public class LocalApp implements Serializable {
	
	/** 程序图标 */
	public Drawable icon;
	
	/** 程序名称 */
	public CharSequence label;
	
	/** 程序大小 */
	public long size;
	
	/** apk 文件 */
	public File apkFile;
	
	public ApplicationInfo info;

	/**
	 * 将LocalApp对象转换为AppInfo对象
	 * @return AppInfo
	 */
	public AppInfo convertAppInfo() {
		// Reuses the AppInfoManager record for this package when it has one, replacing only its
		// name and only when the label is non-empty. Otherwise it builds a new AppInfo with
		// package, name and size text. info must be set before this call.
		AppInfo appInfo = AppInfoManager.getInstance().getAppInfo(info.packageName);
		if (appInfo == null) {
			appInfo = new AppInfo();
			appInfo.pkg = info.packageName;
			appInfo.name = label + "";
			appInfo.size = String.valueOf(size);
		} else if (!TextUtils.isEmpty(label)) {
			appInfo.name = label + "";
		}
		return appInfo;
	}

}
