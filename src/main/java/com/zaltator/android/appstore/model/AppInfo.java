package com.zaltator.android.appstore.model;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One app as the store server describes it (ServerProtocol fills it from the JSON keys that
 * toJSON writes back), plus its local state: flag 0 online, 1 downloaded, 2 installed, 3 has an
 * upgrade, 4 installing.
 */
public class AppInfo extends BaseModule {
	private static final long serialVersionUID = 1L;

	public volatile String pkg;
	public volatile String name;
	public volatile String vername;
	public volatile int vercode;
	public volatile String file_url;
	public volatile String icon_url;
	public volatile String md5;
	public volatile String sdesc;
	public volatile String desc;
	public volatile String upgrade_desc;
	public volatile String category;
	public volatile String developer;
	public volatile String date;
	public volatile String installdate;
	public volatile String downloads;
	public volatile String size;
	public volatile String source;
	public volatile String type;
	public volatile String from;
	public volatile String bindId;
	public volatile String bindTags;
	public volatile String permissions;
	public volatile String videourl;
	public volatile String videothumb;
	public volatile String adimage;
	public volatile String adbgimage;
	public volatile int flag;
	public volatile int evaluation;
	public volatile int weight;
	public volatile int minSdkVersion;
	public volatile boolean isAd;
	public volatile boolean isgame;
	public volatile File file;
	/** Position (row, column) in a third-party search list, for its beacons. */
	public volatile int[] axis = new int[2];
	/** Shares of 5 to 1 stars, index 0 holding 5 stars. */
	public volatile double[] evaluationDetail = new double[5];
	public volatile ArrayList<AppTag> tags = new ArrayList<>();
	public volatile AppTag badge;
	public volatile ArrayList<String> thumbnail_urls = new ArrayList<>();
	/** List style per module id. */
	public volatile Map<String, Integer> style = new HashMap<>();
	public volatile DataCollectionInfo dataCollectionInfo = new DataCollectionInfo();

	/** Third-party tracking beacons. */
	public volatile ArrayList<String> bill_report_show = new ArrayList<>();
	public volatile ArrayList<String> bill_report_download = new ArrayList<>();
	public volatile ArrayList<String> bill_report_installed = new ArrayList<>();
	public volatile ArrayList<String> bill_report_first_launch = new ArrayList<>();
	public volatile String imprUrl;
	public volatile String downloadStartUrl;
	public volatile String downloadFinishUrl;
	public volatile String installFinishUrl;

	public static class AppTag implements Serializable {
		private static final long serialVersionUID = 1L;
		public volatile String name;
		public volatile int txtcolor;
		public volatile int bgcolor;
	}

	public AppInfo() {
	}

	/** A copy of the server fields and state of another app. */
	public AppInfo(AppInfo o) {
		id = o.id;
		module_weight = o.module_weight;
		pkg = o.pkg;
		name = o.name;
		vername = o.vername;
		vercode = o.vercode;
		file_url = o.file_url;
		icon_url = o.icon_url;
		md5 = o.md5;
		sdesc = o.sdesc;
		desc = o.desc;
		upgrade_desc = o.upgrade_desc;
		category = o.category;
		developer = o.developer;
		date = o.date;
		installdate = o.installdate;
		downloads = o.downloads;
		size = o.size;
		source = o.source;
		type = o.type;
		from = o.from;
		bindId = o.bindId;
		bindTags = o.bindTags;
		permissions = o.permissions;
		videourl = o.videourl;
		videothumb = o.videothumb;
		adimage = o.adimage;
		adbgimage = o.adbgimage;
		flag = o.flag;
		evaluation = o.evaluation;
		weight = o.weight;
		minSdkVersion = o.minSdkVersion;
		isAd = o.isAd;
		isgame = o.isgame;
		file = o.file;
		axis = o.axis.clone();
		evaluationDetail = o.evaluationDetail.clone();
		tags = new ArrayList<>(o.tags);
		badge = o.badge;
		thumbnail_urls = new ArrayList<>(o.thumbnail_urls);
		style = new HashMap<>(o.style);
		bill_report_show = new ArrayList<>(o.bill_report_show);
		bill_report_download = new ArrayList<>(o.bill_report_download);
		bill_report_installed = new ArrayList<>(o.bill_report_installed);
		bill_report_first_launch = new ArrayList<>(o.bill_report_first_launch);
		imprUrl = o.imprUrl;
		downloadStartUrl = o.downloadStartUrl;
		downloadFinishUrl = o.downloadFinishUrl;
		installFinishUrl = o.installFinishUrl;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Drops this module's style when the media that style shows is missing (no ad image, video or
	 * video thumbnail), so the app is shown as a plain row.
	 */
	public void checkStyleData(String moduleID) {
		Integer s = style.get(moduleID);
		if (s != null && s != 0 && TextUtils.isEmpty(adimage) && TextUtils.isEmpty(videourl)
				&& TextUtils.isEmpty(videothumb)) {
			style.remove(moduleID);
		}
	}

	/** Forgets the third-party (bound search) tracking data this app carried. */
	public void clearExtStats() {
		bindId = null;
		bindTags = null;
		bill_report_show.clear();
		bill_report_download.clear();
		bill_report_installed.clear();
		bill_report_first_launch.clear();
		imprUrl = null;
		downloadStartUrl = null;
		downloadFinishUrl = null;
		installFinishUrl = null;
	}

	/** The app in the server's JSON keys; full adds the descriptions and the developer. */
	public String toJSON(boolean full) {
		JSONObject o = new JSONObject();
		try {
			o.put("AppID", id);
			o.put("PackageName", pkg);
			o.put("Name", name);
			o.put("IconURL", icon_url);
			o.put("FileURL", file_url);
			o.put("VersionCode", vercode);
			o.put("VersionName", vername);
			o.put("Size", size);
			o.put("MD5", md5);
			o.put("Source", source);
			o.put("Type", isgame ? "Game" : "App");
			if (full) {
				o.put("Description", sdesc);
				o.put("DescriptionDetail", desc);
				o.put("Category", category);
				o.put("Developer", developer);
				o.put("DownloadTime", downloads);
				o.put("UpdateTime", date);
			}
		} catch (Exception e) {
			Log.e("AppInfo", "AppInfo", e);
		}
		return o.toString();
	}

	public String toJSONString() {
		return toJSON(true);
	}

	/** Reads a JSON array that toJSON wrote; bad entries are skipped. */
	public static ArrayList<AppInfo> parseAppArray(String json) {
		ArrayList<AppInfo> list = new ArrayList<>();
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o == null || TextUtils.isEmpty(o.optString("PackageName"))) {
					continue;
				}
				AppInfo app = new AppInfo();
				app.id = o.optString("AppID", null);
				app.pkg = o.optString("PackageName");
				app.name = o.optString("Name", null);
				app.icon_url = o.optString("IconURL", null);
				app.file_url = o.optString("FileURL", null);
				app.vercode = o.optInt("VersionCode");
				app.vername = o.optString("VersionName", null);
				app.size = o.optString("Size", null);
				app.md5 = o.optString("MD5", null);
				app.source = o.optString("Source", null);
				app.isgame = "Game".equals(o.optString("Type"));
				app.sdesc = o.optString("Description", null);
				app.desc = o.optString("DescriptionDetail", null);
				app.category = o.optString("Category", null);
				app.developer = o.optString("Developer", null);
				app.downloads = o.optString("DownloadTime", null);
				app.date = o.optString("UpdateTime", null);
				list.add(app);
			}
		} catch (Exception e) {
			Log.e("AppInfo", "AppInfo", e);
		}
		return list;
	}

	@Override
	public String toString() {
		return "AppInfo{" + pkg + ", " + name + ", id=" + id + ", flag=" + flag + "}";
	}
}
