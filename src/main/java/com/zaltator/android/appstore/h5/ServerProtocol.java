/*
 * Builds request URLs for the app store server and turns its JSON replies into model objects held
 * in the shared AppInfoManager caches. Each URL builder writes its JSON query text into the shared
 * RequestManager2 "params" map under "query" and returns the endpoint URL, so a request should be
 * sent before the next builder overwrites that entry. Hosts come from string resources, and the
 * "switch_server" preference picks test (0) or official (any other value but -1). getServerUrl2
 * resolves the host lazily and runs a one-time setup that also puts "data" and "tm" params. The
 * parse methods check the reply's "Status" and return its "ErrorMessage" unless it is "Success",
 * "Exception" when parsing throws, and otherwise "true", or "HasModeContent" when the server
 * reports more pages.
 */
package com.zaltator.android.appstore.h5;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.datacollect.DataCollector;
import com.zaltator.android.appstore.datacollect.DataCollector.ActionRecord;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.AppManager.ProblemReport;
import com.zaltator.android.appstore.manager.RequestManager2;
import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.manager.WdjSearchEngine;
import com.zaltator.android.appstore.model.AdIcon;
import com.zaltator.android.appstore.model.AdIconSet;
import com.zaltator.android.appstore.model.Advert;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfo.AppTag;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.AppSection;
import com.zaltator.android.appstore.model.BaseModule;
import com.zaltator.android.appstore.model.Banner;
import com.zaltator.android.appstore.model.BannerGroup;
import com.zaltator.android.appstore.model.BannerModule;
import com.zaltator.android.appstore.model.Category;
import com.zaltator.android.appstore.model.Comment;
import com.zaltator.android.appstore.model.SearchResult;
import com.zaltator.android.appstore.model.SearchStyle;
import com.zaltator.android.appstore.preferences.PreferencesCenter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerProtocol {

    /**
     * The string "true". Parsers return it as their success marker, and the search query sends it
     * as a string value rather than a JSON boolean.
     */
    public static final String TRUE_STRING = Boolean.TRUE.toString();

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static ServerProtocol instance = null;

    /**
     * Empty until getServerUrl2 fills it; any value not starting with "http" counts as unset and
     * is resolved again.
     */
    private String serverUrl = "";
	/**
	 * Guards initServerConfig so the extra params and the host override are applied only once per
	 * instance.
	 */
	private boolean initialized = false;
	
	public String token = "";
	public String clientId = "";
	public String userId = "";

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private ServerProtocol() {
        // Nothing to do here at the moment
    }

	/**
	 * 获取提供Protocol服务的实例
	 * 
	 * @return
	 */
	public static ServerProtocol getInstance() {
		// The first check skips the lock once the instance exists; the second check inside the
		// lock stops two racing threads from each creating one.
		if (instance == null) {
			synchronized (ServerProtocol.class) {
				if (instance == null) {
					instance = new ServerProtocol();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 获取当前使用的服务器域名地址
	 * 
	 * @return
	 */
	public String getServerUrl2() {
		// Resolves the host only when it is unset: it loads the default host resource, then lets
		// initServerConfig replace it by preference. For example, with switch_server = 0 the
		// result is the appstore_url_host_test value. Later calls return the cached string without
		// reading resources.
		if ( TextUtils.isEmpty(serverUrl) || !serverUrl.startsWith("http") ) {
		    serverUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host);
		    initServerConfig();
		    Log.e("Protocol", "getServerUrl() : " + serverUrl);
		}
		return serverUrl;
	}

	public boolean isOfficialServer() {
		// Exact string comparison between the official host resource and the resolved host.
		// Because it goes through getServerUrl2, calling it also triggers the lazy host setup.
		return AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_official).equals(ServerProtocol.getInstance().getServerUrl2());
	}

	// 获取上传UploadData时的url
	private String getUploadUrl() {
		// Upload URLs use the "base" host resources rather than the page host in serverUrl.
		// switch_server 0 selects the test base; -1 (unset) and any other value keep the regular
		// base, so switch_server = 2 gives appstore_url_host_base + "/data/upload".
		String baseUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_base);
		int server = PreferencesCenter.getInstance().getPreferences().getInt("switch_server", -1);
		if (server != -1) {
			if (server == 0) {
				baseUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_base_test);
			} else {
				baseUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_base);
			}
		}
		return baseUrl + "/data/upload";
	}

	/**
	 * Stores the caller's data as the "query" param before choosing the host, then picks the path
	 * by the flag: true gives ".../api/PushService/Register", false gives
	 * ".../api/PushService/UnRegister". The host choice follows the same switch_server rule as
	 * getUploadUrl.
	 */
	public static String getPushServiceUrl(boolean register, String data) {
		RequestManager2.getInstance().params.put("query", data);
		String baseUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_base);
		int server = PreferencesCenter.getInstance().getPreferences().getInt("switch_server", -1);
		if (server != -1) {
			if (server == 0) {
				baseUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_base_test);
			} else {
				baseUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_base);
			}
		}
		if (register) {
			return baseUrl + "/api/PushService/Register";
		} else {
			return baseUrl + "/api/PushService/UnRegister";
		}
	}
	
	/**
	 * 初始化服务器相关配置信息
	 */
	private void initServerConfig() {
		// Runs at most once, on the first host resolution. The device JSON holds the app version
		// code and IMEI. If reading either one throws, the exception is printed and whatever was
		// already added is still encoded and sent.
		if (!initialized) {
			// check deviceinfo
			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("appver", AppStoreWrapper.getInstance().getAppVersionCode());
				jsonobj.put("imei", AppStoreWrapper.getInstance().getDeviceInfo().getImei());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Base64 with NO_WRAP keeps the value on a single line. getBytes() uses the platform
			// default charset.
			String ds = Base64.encodeToString(jsonobj.toString().getBytes(), Base64.NO_WRAP);

			RequestManager2.getInstance().params.put("data", ds);
			
			// Server time converted from milliseconds to whole seconds as a string; for example,
			// 123456789 ms becomes "123456".
			String tm = "" + (TimerManager.getInstance().getCurrentTime() / 1000);
			RequestManager2.getInstance().params.put("tm", tm);
			
			// -1 means the preference was never set, so the host loaded by getServerUrl2 stays. 0
			// forces the test host, and every other value forces the official host.
			int server = PreferencesCenter.getInstance().getPreferences().getInt("switch_server", -1);
			if ( server != -1 ) {
				if ( server == 0 ) {
					serverUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_test);
				} else {
					serverUrl = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_official);
				}
			}
			
			// Set after the params are stored so that a later host re-resolution does not rebuild
			// them.
			initialized = true;
		}
	}
	
	/**
	 * Page "A" asks for 40 items and adds Type "RAD"; every other page asks for 10. Pagination is
	 * carried in a nested "PageInfo" object, for example
	 * {"PageID":"B","PageInfo":{"PageNumber":2,"PageSize":10}}.
	 */
	public String getPageUrl(String pageID, int pageNumber) {
		Log.e("Protocol", "getPageUrl : pageId = " + pageID + ", pageNumber = " + pageNumber);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PageID", pageID);
			JSONObject pageInfoObject = new JSONObject();
			pageInfoObject.put("PageNumber", pageNumber);
			if (pageID.equals("A")) {
				pageInfoObject.put("PageSize", 40);
				jsonObject.put("Type", "RAD");
			} else {
				pageInfoObject.put("PageSize", 10);
			}
			jsonObject.put("PageInfo", pageInfoObject);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		// When the as_multi_protocol_version flag is set, the endpoint comes from the versioned
		// host resources instead of serverUrl. isOfficialServer decides between the official and
		// test versioned hosts, and it still resolves serverUrl along the way.
		if ( AppStoreApplication.getInstance().getResources().getBoolean(R.bool.as_multi_protocol_version) ) {
			if ( ServerProtocol.getInstance().isOfficialServer() ) {
				return AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_version) + "GetPage";
			} else {
				return AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_test_version) + "GetPage";
			}
		}
		
		// Default path: the resolved host with the endpoint name appended directly, so the host
		// resource must end with its own separator.
		return ServerProtocol.getInstance().getServerUrl2() + "GetPage";
	}

	/**
	 * Only non-empty identifiers are sent, so a call with both empty produces the query "{}".
	 */
	public String getAppDetailUrl(String appID, String packageName) {
		JSONObject jsonObject = new JSONObject();
		try {
			if (!TextUtils.isEmpty(appID)) {
				jsonObject.put("AppID", appID);
			}
			if (!TextUtils.isEmpty(packageName)) {
				jsonObject.put("PackageName", packageName);
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetAppDetail";
	}

	/**
	 * 获取用户评价的url地址
	 * 
	 * @param appID
	 * @param pkg
	 * @param vc
	 * @param pageNumber
	 * @return
	 */
	public String getUserEvaluationUrl(String appID, String pkg, String vc,
			int pageNumber) {
		// Account token, account id and account name come from CloudAccountManager rather than
		// from parameters. The page size is fixed at 10 per page, and the package and app id are
		// left out when empty.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Token", CloudAccountManager.getInstance().getAccessToken());
			jsonObject.put("ClientId", CloudAccountManager.getInstance().getAccountId());
			jsonObject.put("UserId", CloudAccountManager.getInstance().getAccount());
			
			if (!TextUtils.isEmpty(pkg)) {
				jsonObject.put("Pkg", pkg);
			}
			jsonObject.put("VC", vc);
			if (!TextUtils.isEmpty(appID)) {
				jsonObject.put("AppID", appID);
			}
			jsonObject.put("PN", pageNumber);
			jsonObject.put("PS", 10);
		} catch (Exception e){
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "UserEvaluationList";
	}

	/**
	 * 获取联想词搜索列表
	 * 
	 * @param word
	 * @return
	 */
	public String getAssociationUrl(String word) {
		// The search text is sent as given. The endpoint follows the same versioned-host switch as
		// getPageUrl, and the test branch also logs the URL it returns.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("SearchText", word);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		if ( AppStoreApplication.getInstance().getResources().getBoolean(R.bool.as_multi_protocol_version) ) {
			if ( ServerProtocol.getInstance().isOfficialServer() ) {
				return AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_version) + "GetAssociation";
			} else {
				Log.e("SearchManager", AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_test_version) + "GetAssociation");
				return AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_test_version) + "GetAssociation";
			}
		}
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetAssociation";
	}

	/**
	 * Asks for other apps by the same developer and names one app id to skip, normally the app
	 * currently shown.
	 */
	public String getOtherAppUrl(String developer, String noAppId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Developer", developer);
			jsonObject.put("SkipAppID", noAppId);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetOtherApp";
	}

	/**
	 * 获取分类信息
	 */
	public String getCategoryUrl(String pageID) {
		// Only the page id is sent; the reply is handled by parseCategories.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PageID", pageID);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetCategory";
	}

	public String getCategoryObjectListUrl(String categoryId, String id,
			int pageNumber) {
		// Category and sub-category ids go in as given, with a fixed page size of 10 per page.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("CategoryID", categoryId);
			jsonObject.put("SubCategoryID", id);
			JSONObject jsonPageInfoObject = new JSONObject();
			jsonPageInfoObject.put("PageNumber", pageNumber);
			jsonPageInfoObject.put("PageSize", 10);
			jsonObject.put("PageInfo", jsonPageInfoObject);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2()
				+ "GetObjectListfromCategory";
	}

	/**
	 * 获取检查应用更新的url地址
	 * 
	 * @param json
	 * @return
	 */
	public String getAppUpdateUrl(JSONArray json) {
		// The caller's array is wrapped as-is under "DeviceAppList"; the caller decides its entry
		// format. The reply is handled by parseAppUpdates.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("DeviceAppList", json);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);
		
		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetAppUpdate";
	}

	/**
	 * 获取推荐应用的url地址
	 * 
	 * @param currentAppId
	 * @param category
	 * @return
	 */
	public String getRecommandAppUrl(String currentAppId, String category) {
		// The current app id and its category are sent as given so the server can recommend
		// related apps.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("AppID", currentAppId);
			jsonObject.put("CategoryID", category);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);
		
		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetRecommandApp";
	}

	/**
	 * Unlike most builders here, this one sets no "query" param and only builds the URL; the reply
	 * is parsed by parsePluginList.
	 */
	public String getPluginUrl() {
		return ServerProtocol.getInstance().getServerUrl2() + "GetPlugin";
	}

	/**
	 * Builds only the URL and sets no "query" param; the reply goes to parseOneKeyInstall.
	 */
	public String getOneKeyInstallUrl() {
		return ServerProtocol.getInstance().getServerUrl2() + "GetOneKeyInstallList";
	}

	/**
	 * Sends only the action name, so the server decides the action's parameters.
	 */
	public String getGeneralActionUrl(String actionName) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ActionName", actionName);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}

		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);
		
		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "GeneralAction";
	}

	/**
	 * actionType 0 builds an evaluation report with icon, star count and comment text. Type 1
	 * sends the problem ids as a JSON array. Any other type sends only the common fields and gets
	 * a null URL. A non-numeric appId makes Integer.valueOf throw before anything is added, so the
	 * query becomes "{}".
	 */
	public String getReportUrl(String appId, int actionType, ProblemReport rr, int[] problems) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("AppID", Integer.valueOf(appId));
			// Null report fields are sent as empty strings, so every key is present in the query.
			jsonObject.put("Token", rr.title == null ? "" : rr.title);
			jsonObject.put("ClientId", rr.content == null ? "" : rr.content);
			jsonObject.put("UserId", rr.contact == null ? "" : rr.contact);
			jsonObject.put("Name", rr.email == null ? "" : rr.email);
			if (actionType == 0) {
				jsonObject.put("Icon", rr.phone == null ? "" : rr.phone);
				jsonObject.put("Star", rr.count);
				jsonObject.put("Comment", rr.extra == null ? "" : rr.extra);
			} else if (actionType == 1) {
				jsonObject.put("ProblemList", new JSONArray(problems));
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		if (actionType == 0) {
			return ServerProtocol.getInstance().getServerUrl2() + "ReportAppEvaluation";
		} else if (actionType == 1) {
			return ServerProtocol.getInstance().getServerUrl2() + "ReportAppProblem";
		}

		// Callers must handle null here for action types other than 0 and 1; the "query" param has
		// been overwritten all the same.
		return null;
	}

	/**
	 * All five values are put into the query unchanged, with the feedback text under "Feedback".
	 */
	public String getSendFeedbackUrl(String com, String token, String clientId, String userId, String userName) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Feedback", com);
			jsonObject.put("Token", token);
			jsonObject.put("ClientId", clientId);
			jsonObject.put("UserId", userId);
			jsonObject.put("Name", userName);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);
		
		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "SendFeedback";
	}

	/**
	 * A null or empty list returns null before the shared params are touched. Otherwise every
	 * entry gets the same timestamp, formatted once as "yyyy-MM-dd HH:mm:ss" in the device's
	 * default time zone.
	 */
	public String getAppInstallRecordUrl(String token, String clientId, String userId, ArrayList<AppInfo> appInfos) {
		if (appInfos == null || appInfos.isEmpty()) {
			return null;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Token", token);
			jsonObject.put("ClientId", clientId);
			jsonObject.put("UserId", userId);
			
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < appInfos.size(); i++) {
				AppInfo info = appInfos.get(i);
				JSONObject obj = new JSONObject();
				obj.put("AppID", info.id);
				obj.put("Pkg", info.pkg);
				obj.put("VC", info.vercode);
				obj.put("Date", date);
				jsonArray.put(obj);
			}
			jsonObject.put("AppInfo", jsonArray);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "AppInstallRecord";
	}

	/**
	 * Both the page number and the page size are chosen by the caller, unlike the fixed page sizes
	 * of the catalog queries.
	 */
	public String getAppInstallHistoryUrl(String token, String clientId, String userId, int pageNumber, int pageSize) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PN", pageNumber);
			jsonObject.put("PS", pageSize);
			jsonObject.put("Token", token);
			jsonObject.put("ClientId", clientId);
			jsonObject.put("UserId", userId);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
		
		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "AppInstallHistory";
	}

	/**
	 * Same null-or-empty rule as getAppInstallRecordUrl. Entries carry the app id, package and
	 * version code, but no date.
	 */
	public String getDeleteAppInstallHistoryUrl(String token, String clientId, String userId,
			ArrayList<AppInfo> appInfos) {
		if (appInfos == null || appInfos.isEmpty()) {
			return null;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Token", token);
			jsonObject.put("ClientId", clientId);
			jsonObject.put("UserId", userId);
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < appInfos.size(); i++) {
				AppInfo info = appInfos.get(i);
				JSONObject obj = new JSONObject();
				obj.put("AppID", info.id);
				obj.put("Pkg", info.pkg);
				obj.put("VC", info.vercode);
				jsonArray.put(obj);
			}
			jsonObject.put("AppInfo", jsonArray);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
		
		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "DeleteAppInstallHistory";
	}

	/**
	 * Asks the server to include extra sources in the results. In parseResultAppList those entries
	 * arrive with Source "UC".
	 */
	public String getSearchResultUrl(String searchWord) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("NeedExtraSource", TRUE_STRING);
			jsonObject.put("SearchText", searchWord);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString()
				.getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetSearchResult";
	}

	/**
	 * Only the page id is sent; the reply is handled by parseHotwords.
	 */
	public String getHotwordUrl(String pageId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PageID", pageId);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetHotword";
	}

	/**
	 * The as_v2_loadmostsearch flag chooses the versioned host. parseMostSearch checks the same
	 * flag to decide which reply keys to read, so both must see the same resource value.
	 */
	public String getMostSearchAppListUrl(String pageId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PageID", pageId);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);

		RequestManager2.getInstance().params.put("query", jsonObject.toString());
		
		// Test builds log the URL before returning it, the same as in getAssociationUrl.
		if ( AppStoreApplication.getInstance().getResources().getBoolean(R.bool.as_v2_loadmostsearch) ) {
			if ( ServerProtocol.getInstance().isOfficialServer() ) {
				return AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_version) + "GetMostSearchAppList";
			} else {
				Log.e("SearchManager", AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_test_version) + "GetMostSearchAppList");
				return AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_test_version) + "GetMostSearchAppList";
			}
		}
		
		return ServerProtocol.getInstance().getServerUrl2() + "GetMostSearchAppList";
	}

	/**
	 * Each record's objectArray becomes one inner array, so "arr" is an array of arrays, tagged
	 * with meta name "datacollect" and version "2.0". An empty list gives "arr":[]. The URL comes
	 * from getUploadUrl, not from the page host.
	 */
	public String buildActionRequest(ArrayList<DataCollector.ActionRecord> dataList) {
		JSONObject jsonData = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			for (ActionRecord action : dataList) {
				JSONArray dataArr = new JSONArray(action.objectArray);
				arr.put(dataArr);
			}
			jsonData.put("arr", arr);
			JSONObject meta = new JSONObject();
			meta.put("name", "datacollect");
			meta.put("ver", "2.0");
			jsonData.put("meta", meta);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonData.toString().getBytes(), Base64.DEFAULT);
		
		RequestManager2.getInstance().params.put("query", jsonData.toString());

		return getUploadUrl();
	}

	/**
	 * Same layout as buildActionRequest, but the meta name is "3rdpartyflow" and records come from
	 * PartyRecord.
	 */
	public String buildPartyRequest(ArrayList<DataCollector.PartyRecord> dataList) {
		JSONObject jsonData = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			for (DataCollector.PartyRecord action : dataList) {
				JSONArray dataArr = new JSONArray(action.objectArray);
				arr.put(dataArr);
			}
			jsonData.put("arr", arr);
			JSONObject meta = new JSONObject();
			meta.put("name", "3rdpartyflow");
			meta.put("ver", "2.0");
			jsonData.put("meta", meta);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		String optimizedData = Base64.encodeToString(jsonData.toString().getBytes(), Base64.DEFAULT);

		RequestManager2.getInstance().params.put("query", jsonData.toString());

		return getUploadUrl();
	}

	/**
	 * 解析热词
	 */
	public String parseHotwords(String content) {
		// Appends hotwords to AppInfoManager without clearing earlier ones. A missing or null
		// HotWordList still returns "true" with nothing added. Each entry needs Color, BgColor and
		// Text; if one is missing the loop aborts with "Exception", and the hotwords added before
		// it stay in the cache.
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}
			JSONObject dataObject = jsonObject.getJSONObject("Data");
			// search hotword
			if (!dataObject.isNull("HotWordList")) {
				JSONArray hotWordList = dataObject.getJSONArray("HotWordList");
				for (int k = 0; k < hotWordList.length(); k++) {
					JSONObject hotObject = hotWordList.getJSONObject(k);
					SearchStyle hotword = new SearchStyle();
					// Type is optional and defaults to "App".
					hotword.type = hasKey(hotObject, "Type") ? hotObject.getString("Type") : "App";
					hotword.color = hotObject.getString("Color");
					hotword.bgcolor = hotObject.getString("BgColor");
					hotword.hotword = hotObject.getString("Text");
					AppInfoManager.getInstance().addSearchHotword(hotword);
				}
			}

			return TRUE_STRING;
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		return "Exception";
	}

	/**
	 * APP详细信息，包括图片地址列表
	 * 
	 * @param o
	 * @param app
	 * @return
	 */
	private AppInfo fillAppExtras(JSONObject o, AppInfo app) {
		// Basic fields are filled first and the detail extras afterwards. The ScreenShot,
		// Permission and EvaluationDetail keys are required: if one is missing, the outer catch
		// logs it and the fields after it keep their old values. The app is returned partly filled
		// either way.
		fillAppBasicInfo(o, app);
		try {
			// 视频缩略图地址
			if (hasKey(o, "VideoThumbURL")) {
				app.videothumb = o.getString("VideoThumbURL");
			}
			// 视频地址
			if (hasKey(o, "VideoURL")) {
				app.videourl = o.getString("VideoURL");
			}
			// Tags是否存在
			if (hasKey(o, "Tags")) {
				// Inner try: a bad color string makes Color.parseColor throw and quietly ends tag
				// parsing. The list was cleared first, so only the tags parsed before the bad one
				// remain.
				try {
					JSONArray tagArray = o.getJSONArray("Tags");
					app.tags.clear();
					for (int i = 0; i < tagArray.length(); i++) {
						JSONObject tagobj = tagArray.getJSONObject(i);
						AppTag tag = new AppTag();
						tag.name = tagobj.getString("Text");
						tag.bgcolor = Color.parseColor(tagobj.getString("BgColor"));
						tag.txtcolor = Color.parseColor(tagobj.getString("Color"));
						app.tags.add(tag);
					}
				} catch (Exception e) {
				}
			}
			// 截图列表
			JSONArray screenshotArray = o.getJSONArray("ScreenShot");
			app.thumbnail_urls.clear();
			for (int i = 0; i < screenshotArray.length(); i++) {
				app.thumbnail_urls.add(screenshotArray.getString(i));
			}
			// 截图地址顺序通过字符串比较即可
			Collections.sort(app.thumbnail_urls, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareStrings((String) lhs, (String) rhs);
				}
				
				public int compareStrings(String aa, String bb) {
					return aa.compareTo(bb);
				};
			});

			// app权限数组
			app.permissions = o.getString("Permission");

			// 评价详情
			app.evaluation = hasKey(o, "Evaluation") ? o.getInt("Evaluation") : 0;
			JSONObject refERObject = o.getJSONObject("EvaluationDetail");
			// Maps "5Star" through "1Star" to indexes 0 to 4 of evaluationDetail and ignores any
			// other key. An index whose key is absent keeps its previous value.
			for (Iterator<String> i = refERObject.keys(); i.hasNext();) {
				String key = i.next();
				switch (key) {
				case "5Star":
					app.evaluationDetail[0] = refERObject.getDouble("5Star");
					break;
				case "4Star":
					app.evaluationDetail[1] = refERObject.getDouble("4Star");
					break;
				case "3Star":
					app.evaluationDetail[2] = refERObject.getDouble("3Star");
					break;
				case "2Star":
					app.evaluationDetail[3] = refERObject.getDouble("2Star");
					break;
				case "1Star":
					app.evaluationDetail[4] = refERObject.getDouble("1Star");
					break;
				}
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		return app;
	}

	/**
	 * 解析单个应用
	 */
	private AppInfo parseSingleApp(JSONObject item, String moduleID) {
		// Returns null unless Module is "SingleApp". Content, AppInfo and DataCollectionInfo are
		// each optional, and a missing one is left null so the hasKey checks below skip it.
		String itemType = "";
		try {
			itemType = item.getString("Module");
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return null;
		}
		if (!"SingleApp".equals(itemType)) {
			return null;
		}
		JSONObject itemContent = null;
		JSONObject itemAppInfo = null;
		JSONObject dataInfo = null;
		try {
			itemContent = hasKey(item, "Content") ? item.getJSONObject("Content") : null;
			itemAppInfo = hasKey(itemContent, "AppInfo") ? itemContent.getJSONObject("AppInfo") : null;
			dataInfo = hasKey(item, "DataCollectionInfo") ? item.getJSONObject("DataCollectionInfo") : null;
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		// Reuses the cached AppInfo for the package if there is one, so the assignments below
		// change the same object other lists already hold.
		AppInfo app = toAppInfo(itemAppInfo);
		try {
			// Index replaces the weight only when present. Style is stored per module id, so one
			// app can show different styles in different modules.
			app.weight = hasKey(item, "Index") ? item.getInt("Index") : app.weight;
			if (hasKey(item, "Style")) {
				app.style.put(moduleID, item.getInt("Style"));
			}

			// Only a Type of "Ad" is copied, along with an optional integer ID; other types leave
			// dataCollectionInfo as toAppInfo left it.
			if (hasKey(dataInfo, "Type")) {
				String type = dataInfo.getString("Type");
				if (type.equals("Ad")) {
					app.dataCollectionInfo.Type = type;
					if (hasKey(dataInfo, "ID")) {
						app.dataCollectionInfo.ID = dataInfo.getInt("ID");
					}
				}
			}

			// Content images and video fill only empty fields, so values already on a cached app
			// are kept.
			if (TextUtils.isEmpty(app.adimage) && hasKey(itemContent, "ImageURL")) {
				app.adimage = itemContent.getString("ImageURL");
			}

			if (TextUtils.isEmpty(app.adbgimage) && hasKey(itemContent, "BackgroundURL")) {
				app.adbgimage = itemContent.getString("BackgroundURL");
			}

			if (TextUtils.isEmpty(app.videothumb) && hasKey(itemContent, "VideoThumbURL")) {
				app.videothumb = itemContent.getString("VideoThumbURL");
			}

			if (TextUtils.isEmpty(app.videourl) && hasKey(itemContent, "VideoURL")) {
				app.videourl = itemContent.getString("VideoURL");
			}

			app.checkStyleData(moduleID);

			// App Badge
			if (hasKey(itemAppInfo, "Badge")) {
				// A badge with a bad color or a missing key is skipped silently and leaves the
				// previous badge in place.
				try {
					JSONObject tagobj = itemAppInfo.getJSONObject("Badge");
					AppTag tag = new AppTag();
					tag.name = tagobj.getString("Text");
					tag.bgcolor = Color.parseColor(tagobj.getString("BgColor"));
					tag.txtcolor = Color.parseColor(tagobj.getString("Color"));
					app.badge = tag;
				} catch (Exception e) {
				}
			}
			// App Tags
			try {
				// getJSONArray runs before clear(), so missing Tags leaves the existing tags
				// untouched. A bad entry leaves only the tags parsed before it.
				JSONArray tagArray = itemContent.getJSONArray("Tags");
				app.tags.clear();
				for (int i = 0; i < tagArray.length(); i++) {
					JSONObject tagobj = tagArray.getJSONObject(i);
					AppTag tag = new AppTag();
					tag.name = tagobj.getString("Text");
					tag.bgcolor = Color.parseColor(tagobj.getString("BgColor"));
					tag.txtcolor = Color.parseColor(tagobj.getString("Color"));
					app.tags.add(tag);
				}
			} catch (Exception e) {
			}

			// Runs last, so AppInfo fields from the reply overwrite what earlier steps or the
			// cache held.
			fillAppBasicInfo(itemAppInfo, app);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			// Any failure returns null; parseObjectModule's isValidApp check then drops the item.
			return null;
		}
		return app;
	}

	/**
	 * 解析应用组
	 */
	private AppSection parseAppGroup(JSONObject item, AppSection section) throws JSONException {
		// Content and GroupItem are required and are read outside the inner try, so a missing one
		// throws JSONException to the caller. Failures later on are logged and return null.
		String itemType = "";
		try {
			itemType = item.getString("Module");
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return null;
		}
		if (!"AppGroup".equals(itemType)) {
			return null;
		}
		JSONObject itemContent = item.getJSONObject("Content");
		JSONArray itemGroupItem = itemContent.getJSONArray("GroupItem");
		JSONObject dataInfo = hasKey(item, "DataCollectionInfo") ? item.getJSONObject("DataCollectionInfo") : null;

		try {
			if (hasKey(item, "Index")) {
				section.module_weight = item.getInt("Index");
			}
			if (hasKey(item, "Style")) {
				section.style = item.getInt("Style");
			}
			// The title defaults to empty. Align defaults to "Center" when a title exists and
			// "None" when it does not.
			section.title = hasKey(itemContent, "Title") ? itemContent.getString("Title") : "";
			section.titleAlign = hasKey(itemContent, "Align") ? itemContent.getString("Align")
					: (!TextUtils.isEmpty(section.title) ? "Center" : "None");
			section.rankBackground = hasKey(itemContent, "RankBackgroundURL")
					? itemContent.getString("RankBackgroundURL") : "";
			// Batch download is enabled only when SupportBatch equals 1; any other value or an
			// absent key disables it.
			section.batchDownload = hasKey(itemContent, "SupportBatch") && itemContent.getInt("SupportBatch") == 1;

			// Each group entry goes through the cache lookup and the basic fill. Entries without
			// an id or package are left out of both the section and the "200" app list.
			for (int j = 0; j < itemGroupItem.length(); j++) {
				AppInfo app = toAppInfo(itemGroupItem.getJSONObject(j));
				fillAppBasicInfo(itemGroupItem.getJSONObject(j), app);
				if (isValidApp(app)) {
					section.apps.add(app);
					AppInfoManager.getInstance().addAppInfo("200", app);
				}
			}

			// Same "Ad"-only rule as for single apps.
			if (dataInfo != null) {
				if (hasKey(dataInfo, "Type")) {
					String type = dataInfo.getString("Type");
					if (type.equals("Ad")) {
						section.dataCollectionInfo.Type = type;
						if (hasKey(dataInfo, "ID")) {
							section.dataCollectionInfo.ID = dataInfo.getInt("ID");
						}
					}

				}
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return null;
		}
		return section;
	}

	/**
	 * 解析banner
	 */
	private Banner parseBanner(JSONObject b, boolean isLarge) {
		// Title is required; without it the method returns null. The image URL keeps Banner's
		// default when absent, and the redirect type is null when absent.
		try {
			Banner banner = new Banner();
			banner.large_banner = isLarge;
			banner.title = b.getString("Title");
			banner.img_url = hasKey(b, "ImageURL") ? b.getString("ImageURL") : banner.img_url;
			banner.redirectType = hasKey(b, "RedirectType") ? b.getString("RedirectType") : null;

			// redirectInfo
			JSONObject redirectInfo = hasKey(b, "RedirectInfo") ? b.getJSONObject("RedirectInfo") : null;

			// Each redirect target is copied only when present. AppInfoList is created only for a
			// non-empty array, so a banner without one keeps Banner's default list.
			if (redirectInfo != null) {
				if (hasKey(redirectInfo, "AppIDforDetail")) {
					banner.redirectInfo.AppIDforDetail = redirectInfo.getString("AppIDforDetail");
				}
				if (hasKey(redirectInfo, "PageID")) {
					banner.redirectInfo.PageID = redirectInfo.getString("PageID");
				}
				if (hasKey(redirectInfo, "RedirectURL")) {
					banner.redirectInfo.RedirectURL = redirectInfo.getString("RedirectURL");
				}

				// QueryIDList
				JSONArray infolistarr = hasKey(redirectInfo, "AppInfoList")
						? redirectInfo.getJSONArray("AppInfoList") : null;

				if (infolistarr != null && infolistarr.length() > 0) {
					banner.redirectInfo.AppInfoList = new ArrayList<AppInfo>();
					for (int i = 0; i < infolistarr.length(); i++) {
						AppInfo app = toAppInfo(infolistarr.getJSONObject(i));
						fillAppBasicInfo(infolistarr.getJSONObject(i), app);
						banner.redirectInfo.AppInfoList.add(app);
					}

				}
			}

			// Only large banners read their own DataCollectionInfo. Small banners get theirs from
			// the enclosing SubBanner module in parseObjectModule.
			if (isLarge) {
				JSONObject dataInfo = hasKey(b, "DataCollectionInfo") ? b.getJSONObject("DataCollectionInfo") : null;
				if (dataInfo != null) {
					if (hasKey(dataInfo, "Type")) {
						String type = dataInfo.getString("Type");
						if (type.equals("Ad")) {
							banner.dataCollectionInfo.Type = type;
							if (hasKey(dataInfo, "ID")) {
								banner.dataCollectionInfo.ID = dataInfo.getInt("ID");
							}
						}
					}
				}
			}

			return banner;
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}
		return null;
	}

	/**
	 * 解析插件列表
	 */
	public String parsePluginList(String content) {
		// Plugins are appended to AppInfoManager. A missing or empty PluginList still counts as
		// success. Entries that fail to parse return null from parsePlugin and are skipped, while
		// the remaining entries are still added.
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				String error = jsonObject.getString("ErrorMessage");
				Log.i("Protocol", error);
				return error;
			}
			JSONObject dataObject = jsonObject.getJSONObject("Data");
			JSONArray plugIns = hasKey(dataObject, "PluginList") ? dataObject.getJSONArray("PluginList") : null;
			if (plugIns == null || plugIns.length() <= 0) {
				return TRUE_STRING;
			}
			for (int i = 0; i < plugIns.length(); i++) {
				Advert plugin = parsePlugin(plugIns.getJSONObject(i));
				if (plugin != null) {
					AppInfoManager.getInstance().addPlugin(plugin);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "Exception";
		}
		return TRUE_STRING;
	}

	/**
	 * 解析插件
	 */
	private Advert parsePlugin(JSONObject item) {
		// PluginType, Title, ImageURL, LocationType, StartTime, EndTime and RedirectType are all
		// required; if any is missing the method returns null. Location is optional.
		Advert plugin=new Advert();
		try {
			plugin.plugin_type=item.getString("PluginType");
			plugin.title=item.getString("Title");
			plugin.image_url=item.getString("ImageURL");
			plugin.location_type=item.getString("LocationType");
			if (hasKey(item, "Location")) {
				plugin.location = item.getString("Location");
			}
			
			plugin.start_time=item.getString("StartTime");
			plugin.end_time = item.getString("EndTime");
			plugin.redirect_type=item.getString("RedirectType");
			
			// DataCollectionInfo
			JSONObject dataInfo = hasKey(item, "DataCollectionInfo") ? item.getJSONObject("DataCollectionInfo") : null;
			// Unlike banners and modules, any Type is copied here, not only "Ad".
			if (dataInfo != null) {
				if (hasKey(dataInfo, "Type")) {
					String type = dataInfo.getString("Type");
					plugin.dataCollectionInfo.Type = type;
					if (hasKey(dataInfo, "ID")) {
						plugin.dataCollectionInfo.ID = dataInfo.getInt("ID");
					}
				}
			}

			// redirectInfo
			JSONObject redirectInfo = hasKey(item, "RedirectInfo") ? item.getJSONObject("RedirectInfo") : null;

			if (redirectInfo != null) {
				if (hasKey(redirectInfo, "AppIDforDetail")) {
					plugin.redirectInfo.AppIDforDetail = redirectInfo.getString("AppIDforDetail");
				}
				if (hasKey(redirectInfo, "PageID")) {
					plugin.redirectInfo.PageID = redirectInfo.getString("PageID");
				}
				if (hasKey(redirectInfo, "RedirectURL")) {
					plugin.redirectInfo.RedirectURL = redirectInfo.getString("RedirectURL");
				}

				// QueryIDList
				JSONArray infolistarr = hasKey(redirectInfo, "AppInfoList")
						? redirectInfo.getJSONArray("AppInfoList") : null;

				// Redirect apps go through the same cache lookup and basic fill as module apps, so
				// they share AppInfo objects with other lists.
				if (infolistarr != null && infolistarr.length() > 0) {
					plugin.redirectInfo.AppInfoList = new ArrayList<AppInfo>();
					for (int i = 0; i < infolistarr.length(); i++) {
						AppInfo app = toAppInfo(infolistarr.getJSONObject(i));
						fillAppBasicInfo(infolistarr.getJSONObject(i), app);
						plugin.redirectInfo.AppInfoList.add(app);
					}

				}
			}

			return plugin;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 用JSON中的基本字段填充应用信息
	 * 
	 * @param o
	 * @param app
	 */
	private void fillAppBasicInfo(JSONObject o, AppInfo app) {
		// Copies each field only when its key is present and not null. Filling a cached AppInfo
		// therefore merges, and values the reply leaves out are kept.
		try {
			boolean alreadyStat = !TextUtils.isEmpty(app.bindId);
			// 应用ID
			if (hasKey(o, "AppID")) {
				// A new id resets the extra stats kept on the object.
				app.id = o.getString("AppID");
				app.clearExtStats();
			}
			// 包名
			if (hasKey(o, "PackageName")) {
				app.pkg = o.getString("PackageName");
			}
			// 应用图标地址
			if (hasKey(o, "IconURL")) {
				app.icon_url = o.getString("IconURL");
			}
			// 名字
			if (hasKey(o, "Name")) {
				app.name = o.getString("Name");
			}
			// 简短描述信息
			if (hasKey(o, "Description")) {
				app.sdesc = o.getString("Description");
			}
			// 全部信息
			if (hasKey(o, "DescriptionDetail")) {
				app.desc = o.getString("DescriptionDetail");
			}
			// 文件地址
			if (hasKey(o, "FileURL")) {
				app.file_url = o.getString("FileURL");
			}
			// 版本号
			if (hasKey(o, "VersionCode")) {
				app.vercode = o.getInt("VersionCode");
			}
			// 版本名字
			if (hasKey(o, "VersionName")) {
				app.vername = o.getString("VersionName");
			}
			// 文件大小
			if (hasKey(o, "Size")) {
				app.size = o.getString("Size");
			}
			// 更新时间
			if (hasKey(o, "UpdateTime")) {
				app.date = o.getString("UpdateTime");
			}
			// 下载量
			if (hasKey(o, "DownloadTime")) {
				app.downloads = o.getString("DownloadTime");
			}

			// 分类
			if (hasKey(o, "Category")) {
				app.category = o.getString("Category");
			}
			// 类型
			if (hasKey(o, "Type")) {
				app.isgame = "Game".equals(o.getString("Type"));
			}
			// 开发者
			if (hasKey(o, "Developer")) {
				app.developer = o.getString("Developer");
			}
			// An empty Source never overwrites the current one. If source is still empty
			// afterwards, bindId is cleared.
			if (hasKey(o, "Source")) {
				String s = o.getString("Source");
				if (!TextUtils.isEmpty(s)) {
					app.source = s;
				}
			}
			if (TextUtils.isEmpty(app.source)) {
				app.bindId = null;
			}
			// MD5
			if(hasKey(o,"MD5")) {
				app.md5 = o.getString("MD5");
			}
			// Strips one trailing "<br>" (4 characters): "Fixes<br>" becomes "Fixes", while
			// "a<br><br>" only becomes "a<br>".
			if (hasKey(o, "UpdateContent")) {
				app.upgrade_desc = o.getString("UpdateContent");
				if (!TextUtils.isEmpty(app.upgrade_desc) && app.upgrade_desc.endsWith("<br>")) {
					app.upgrade_desc = app.upgrade_desc.substring(0, app.upgrade_desc.length() - 4);
				}
			}

			// 如果名字存在
			if (!TextUtils.isEmpty(app.name)) {
				// 查询本地是否已下载此文件，包含路径
				File f = DownloadInfo.getDownloadFile(app);
				if (app.flag < 1 && f != null && f.exists()) {
					app.flag = 1;
				}
				app.file = f;
			}

			// 升级状态高于当前标志时采用升级状态
			int state = AppManager.getInstance().getUpgradeState(app);
			if (app.flag < state) {
				app.flag = state;
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
		}

		return;
	}

	/**
	 * Appends to the module list for firstKey without clearing it first.
	 */
	public String parseModules(String content, String firstKey) {
		return parseModuleData(content, firstKey, false);
	}

	/**
	 * 解析模块数据，可选先清除原有模块
	 * 
	 * @param content
	 * @return 有更多内容时为"HasModeContent"，否则为"true"；出错时为错误信息或"Exception"
	 */
	public String parseModuleData(String content, String firstKey, boolean clearNow) {
		// With clearNow, the modules are cleared before the reply is checked, so an error reply
		// leaves the list for firstKey empty. A null Data returns "true" with nothing added.
		long currentTimeMillis = System.currentTimeMillis();
		boolean haveOtherObject = false;
		if (clearNow) {
			AppInfoManager.getInstance().clearModules(firstKey);
		}
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}
			// 这一行很重要，远端网络返回可能为null
			if (jsonObject.isNull("Data")) {
				return TRUE_STRING;
			}
			JSONObject dataObject = jsonObject.getJSONObject("Data");
			// Apart from "HaveOtherObject", every non-null key must hold an array. A non-array
			// value throws outside the inner try, and the whole parse returns "Exception" after
			// keeping what earlier keys added. Errors inside parseModuleArray are logged, and
			// parsing continues with the next key.
			for (Iterator<String> i = dataObject.keys(); i.hasNext();) {
				String keyName = i.next();
				if ("HaveOtherObject".equals(keyName)) {
					haveOtherObject = dataObject.getBoolean(keyName);
				} else if (!dataObject.isNull(keyName)) {
					JSONArray jsonArray = dataObject.getJSONArray(keyName);
					try {
						parseModuleArray(keyName, jsonArray, firstKey);
					} catch (Exception e) {
						Log.e("Protocol", "Protocol", e);
					}
				}
			}
			if (haveOtherObject) {
				Log.e("Protocol", "还有更多内容-" + firstKey);
			} else {
				Log.e("Protocol", "没有更多内容-" + firstKey);
			}
			return haveOtherObject ? "HasModeContent" : TRUE_STRING;
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
	}

	/**
	 * 解析 JSONArray
	 * 
	 * @param keyName
	 *            数组属性类型
	 * @param jsonArray
	 *            数组
	 * @throws JSONException
	 */
	private void parseModuleArray(String keyName, JSONArray jsonArray, String firstKey) throws JSONException {
		// Dispatches on the Data key. Unknown keys are ignored, and exceptions go back to
		// parseModuleData, which logs them per key.
		switch (keyName) {
		// 这里三个是普通列表
		case "ResultAppList":
		case "AppList":
		case "AppInfoList":
			// Each app's position in the array becomes both its module_weight and its weight, so
			// the third entry gets 2. Valid apps are added to firstKey's modules and to the "100"
			// app list.
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject objItem = jsonArray.getJSONObject(j);
				AppInfo app = toAppInfo(objItem);
				fillAppBasicInfo(objItem, app);
				app.module_weight = j;
				app.weight = j;
				if (isValidApp(app)) {
					AppInfoManager.getInstance().addModule(firstKey, app);
					AppInfoManager.getInstance().addAppInfo("100", app);
				}
			}
			break;
		// Every banner here is large. The group is added as a module only when at least one banner
		// parsed, but each parsed banner is also recorded under "LargeBanner".
		case "Banner":
			// 插入大图模块
			BannerGroup bannerGroup = new BannerGroup();
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject itemObject = jsonArray.getJSONObject(j);
				Banner banner = parseBanner(itemObject, true);
				if (banner != null) {
					bannerGroup.banners.add(banner);
					AppInfoManager.getInstance().addBanner("LargeBanner", banner);
				}
			}
			if (bannerGroup.banners.size() > 0) {
				AppInfoManager.getInstance().addModule(firstKey, bannerGroup);
			}
			break;
		// 图标列表
		case "CategoryArea":
			// PageID, Text and IconURL are required for each icon; a missing key aborts the whole
			// array. The icon set is added even when the array is empty.
			AdIconSet adIconSet = new AdIconSet();
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject ic = jsonArray.getJSONObject(j);
				AdIcon adIcon = new AdIcon();
				adIcon.pageID = ic.getString("PageID");
				adIcon.title = ic.getString("Text");
				adIcon.img_url = ic.getString("IconURL");
				// These three page ids open category targets, and every other id opens a page
				// target.
				if ("A-05".equals(adIcon.pageID) || "C-04".equals(adIcon.pageID) || "B-05".equals(adIcon.pageID)) {
					// 这几个页面ID指向分类
					adIcon.target = "category";
				} else {
					adIcon.target = "page";
				}
				adIconSet.adicons.add(adIcon);
				AppInfoManager.getInstance().addAdIcon("AdIcons", adIcon);
			}
			AppInfoManager.getInstance().addModule(firstKey, adIconSet);
			break;
		case "ObjectList":
			// 混合列表，逐项按模块类型解析
			for (int j = 0; j < jsonArray.length(); j++) {
				parseObjectModule(jsonArray.getJSONObject(j), firstKey);
			}
			break;
		}
	}

	/**
	 * 解析小banner、应用组和单个App
	 */
	private void parseObjectModule(JSONObject item, String moduleID) throws JSONException {
		// Module is required; a missing key throws to parseModuleData. Unknown module types are
		// ignored.
		String itemType = item.getString("Module");
		switch (itemType) {
		case "SingleApp":
			// parseSingleApp returns null for failures, and isValidApp rejects that null as well
			// as apps without an id or package.
			AppInfo app = parseSingleApp(item, moduleID);
			if (isValidApp(app)) {
				AppInfoManager.getInstance().addAppInfo("100", app);
				AppInfoManager.getInstance().addModule(moduleID, app);
			}
			break;
		case "AppGroup":
			// 插入应用列表
			AppSection section = new AppSection();
			// The section is added after parseAppGroup regardless of its return value; a
			// JSONException thrown from inside it skips the add.
			parseAppGroup(item, section);
			AppInfoManager.getInstance().addModule(moduleID, section);
			break;
		case "SubBanner": 
			BannerModule bannerModule = new BannerModule();
			// A missing Index gives weight 0. Content is required.
			bannerModule.module_weight = item.has("Index") ? item.getInt("Index") : 0;
			JSONObject itemContent = item.getJSONObject("Content");
			JSONArray itemSBannerInfoList = hasKey(itemContent, "SBannerInfoList")
					? itemContent.getJSONArray("SBannerInfoList") : null;

			// A missing or empty banner list adds nothing, not even an empty module.
			if (itemSBannerInfoList == null || itemSBannerInfoList.length() == 0) {
				return;
			}

			for (int j = 0; j < itemSBannerInfoList.length(); j++) {
				JSONObject itemObject = itemSBannerInfoList.getJSONObject(j);
				Banner banner = parseBanner(itemObject, false);
				if (banner != null) {
					bannerModule.banners.add(banner);
					AppInfoManager.getInstance().addBanner("SmallBanner", banner);
				}
			}
			// DataCollectionInfo
			JSONObject dataInfo = hasKey(item, "DataCollectionInfo") ? item.getJSONObject("DataCollectionInfo") : null;
			// An "Ad" ID is copied down to every child banner, but only when the ID is present.
			if (dataInfo != null && hasKey(dataInfo, "Type")) {
				String type = dataInfo.getString("Type");
				if (type.equals("Ad")) {
					bannerModule.dataCollectionInfo.Type = type;
					if (hasKey(dataInfo, "ID")) {
						bannerModule.dataCollectionInfo.ID = dataInfo.getInt("ID");
						for (Banner banner : bannerModule.banners) {
							banner.dataCollectionInfo.Type = type;
							banner.dataCollectionInfo.ID = bannerModule.dataCollectionInfo.ID;
						}
					}
				}
			}
			AppInfoManager.getInstance().addModule(moduleID, bannerModule);
			break;
		}
	}

	/**
	 * 查看全部评论页专用
	 * 
	 * @param content
	 * @param moduleId
	 * @return
	 */
	public String parseUserEvaluation(String content, String moduleId) {
		// Two inputs feed moduleId's list: the reader's own comment ("User") and a page of others
		// ("List"). The list is expected to hold only Comment objects, because its first entry is
		// cast to Comment.
		long currentTimeMillis = System.currentTimeMillis();
		// 查到有更多评论，返回到客户端可加载更多
		boolean haveOtherObject = false;
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}

			// 这一行很重要，远端网络返回可能为null
			if (jsonObject.isNull("Data")) {
				return TRUE_STRING;
			}

			JSONObject dataObject = jsonObject.getJSONObject("Data");
			if (hasKey(dataObject, "User")) {
				ArrayList<BaseModule> eves = AppInfoManager.getInstance().getModules(moduleId);
				// An empty list gets the reader's own comment appended. Otherwise an existing own
				// comment at index 0 is removed and the new one goes to the front, so reloading
				// never shows it twice.
				if (eves == null || eves.isEmpty()) {
					// 没有评论，直接加入
					JSONObject objItem1 = dataObject.getJSONObject("User");
					Comment myComment = new Comment();
					myComment.isMyself = true;
					myComment.isFirst = false;
					myComment.createDate = objItem1.getString("CreateDate");
					myComment.userId = objItem1.getString("UserId");
					myComment.userName = objItem1.getString("Name");
					myComment.comment = objItem1.getString("Comment");
					myComment.iconUrl = objItem1.getString("Icon");
					myComment.star = objItem1.getInt("Star");

					// 加入到数组中去
					AppInfoManager.getInstance().addModule(moduleId, myComment);
				} else {
					if (((Comment) eves.get(0)).isMyself) {
						// 删除之前的数据
						AppInfoManager.getInstance().removeModuleAt(moduleId, 0);
					}

					// 有评论，加入到第一位
					JSONObject objItem = dataObject.getJSONObject("User");
					Comment myComment = new Comment();
					myComment.isMyself = true;
					myComment.isFirst = false;
					myComment.createDate = objItem.getString("CreateDate");
					myComment.userId = objItem.getString("UserId");
					myComment.userName = objItem.getString("Name");
					myComment.comment = objItem.getString("Comment");
					myComment.iconUrl = objItem.getString("Icon");
					myComment.star = objItem.getInt("Star");

					// 加入到数组中去
					AppInfoManager.getInstance().addModuleAtFirst(moduleId, myComment);
				}
			}
			if (hasKey(dataObject, "List")) {
				// 评论
				JSONArray eveArray = dataObject.getJSONArray("List");
				for (int i = 0; i < eveArray.length(); i++) {
					JSONObject objItem = eveArray.getJSONObject(i);
					Comment comment = new Comment();
					comment.isMyself = false;
					// Only the first item of a page can be marked isFirst, and only while the list
					// is empty or holds just the reader's own comment. For example, on page one
					// with a User entry the list is [mine], so item 0 is marked first; on page two
					// the list has more than one entry, so nothing is marked.
					if (i == 0) {
						ArrayList<BaseModule> eves = AppInfoManager.getInstance().getModules(moduleId);
						if (eves == null || eves.isEmpty()) {
							comment.isFirst = true;
						} else {
							int size = eves.size();
							if (((Comment) eves.get(0)).isMyself && size == 1) {
								comment.isFirst = true;
							} else {
								comment.isFirst = false;
							}
						}
					} else {
						comment.isFirst = false;
					}
					comment.createDate = objItem.getString("CreateDate");
					comment.userId = objItem.getString("UserId");
					comment.userName = objItem.getString("Name");
					comment.comment = objItem.getString("Comment");
					comment.iconUrl = objItem.getString("Icon");
					comment.star = objItem.getInt("Star");
					// 加入到数组中去
					AppInfoManager.getInstance().addModule(moduleId, comment);
				}
			}

			// help me to see if we have more IDs
			haveOtherObject = hasKey(dataObject, "HaveOtherObject") ? dataObject.getBoolean("HaveOtherObject") : false;
			if (haveOtherObject) {
				Log.e("Protocol", "还有更多内容-" + moduleId);
			} else {
				Log.e("Protocol", "没有更多内容-" + moduleId);
			}
			return haveOtherObject ? "HasModeContent" : TRUE_STRING;
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
	}

	/**
	 * 获取App详情
	 * 
	 * @param content
	 * @param appId
	 * @param packageName
	 * @return
	 */
	public String parseAppDetail(String content, String appId, String packageName) {
		// The reply must carry a non-empty PackageName, or the method returns "Exception". An app
		// already cached for that package is reused. Otherwise a new one with the caller's appId
		// is registered under "9997".
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}

			JSONObject dataObject = jsonObject.getJSONObject("Data");
			String localPackageName = hasKey(dataObject, "PackageName")? dataObject.getString("PackageName") : null;

			if (TextUtils.isEmpty(localPackageName)) {
				return "Exception";
			}
			AppInfo app = AppInfoManager.getInstance().getAppInfo(localPackageName);
			if (app == null) {
				app = new AppInfo();
				app.id = appId;
				app.pkg = localPackageName;
				AppInfoManager.getInstance().addAppInfo("9997", app);
			}
			// Clears earlier ad tracking before the extras fill, because detail replies carry no
			// DataCollectionInfo to overwrite it.
			app.dataCollectionInfo.reset();
			app = fillAppExtras(dataObject, app);
			// Stored under the caller's packageName as the type key, which may differ from the
			// package named in the reply.
			AppInfoManager.getInstance().addAppInfoForType(packageName, app, true);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
		return TRUE_STRING;
	}

	/**
	 * 获取分类信息
	 * 
	 * @return
	 */
	public String parseCategories(String content, String firstKey) {
		// The modules are cleared only after Status and Data are accepted, so an error reply keeps
		// the previous categories. Without CategoryList, Data itself is treated as a single
		// category.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
		try {
			JSONObject jsonObject2 = new JSONObject(content);
			String status = jsonObject2.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject2.getString("ErrorMessage");
			}

			JSONObject dataObject = jsonObject.getJSONObject("Data");
			JSONArray categoryArray;
			if (hasKey(dataObject, "CategoryList")) {
				categoryArray = dataObject.getJSONArray("CategoryList");
			} else {
				// JSON 无接口数组只有字典时,包装成标准的JSON数组
				categoryArray = new JSONArray();
				categoryArray.put(dataObject);
			}

			Category category = null;
			Category.CategoryInfo categoryInfo = null;
			AppInfoManager.getInstance().clearModules(firstKey);
			for (int i = 0; i < categoryArray.length(); i++) {
				JSONObject categoryObj = categoryArray.getJSONObject(i);
				category = new Category();
				category.id = categoryObj.getString("CategoryID");
				category.iconUrl = hasKey(categoryObj, "IconURL") ? categoryObj.getString("IconURL") : "";
				category.title = hasKey(categoryObj, "CategoryText") ? categoryObj.getString("CategoryText") : "";
				// CategoryID is required; the icon and title default to empty strings and the type
				// to "Normal".
				category.type = hasKey(categoryObj, "Type") ? categoryObj.getString("Type") : "Normal";

				JSONArray categoryArray2 = hasKey(categoryObj, "SubCategoryList")
						? categoryObj.getJSONArray("SubCategoryList") : null;

				// Each sub-category keeps a reference to its parent. A missing SubCategoryList
				// leaves the category with no sub-categories.
				for (int j = 0; categoryArray2 != null && j < categoryArray2.length(); j++) {
					JSONObject categoryObj2 = categoryArray2.getJSONObject(j);
					categoryInfo = new Category.CategoryInfo();
					categoryInfo.id = categoryObj2.getString("SubCategoryID");
					categoryInfo.title = hasKey(categoryObj2, "SubCategoryText")
							? categoryObj2.getString("SubCategoryText") : "";
					categoryInfo.parent = category;
					category.mCatInfos.add(categoryInfo);
				}
				AppInfoManager.getInstance().addModule(firstKey, category);
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}

		return TRUE_STRING;
	}

	/**
	 * 获取模块内容
	 * 
	 * @param content
	 * @return
	 */
	public String parseModuleContent(String content, String keyName) {
		// Same as parseModules: parses into the module list for keyName without clearing it.
		return parseModules(content, keyName);
	}

	/**
	 * 获取可更新infos
	 * 
	 * @param content
	 * @return
	 */
	public synchronized String parseAppUpdates(String content, boolean loadIgnored) {
		// synchronized serializes concurrent parses on the shared singleton. Unless loadIgnored is
		// true, the "900" list is cleared before parsing.
		AppInfoManager datamanager = AppInfoManager.getInstance();
		if (!loadIgnored) {
			datamanager.clearAppInfos("900");
		}
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}

			JSONObject dataObject = jsonObject.getJSONObject("Data");
			JSONArray apps = dataObject.getJSONArray("UpdateAppList");

			// 可能需要更新的数据
			ArrayList<AppInfo> mayUpdates = new ArrayList<AppInfo>();
			// 过滤掉已忽略的升级和无效应用
			for (int j = 0; j < apps.length(); j++) {
				JSONObject o = apps.getJSONObject(j);
				AppInfo app = toAppInfo(o);
				fillAppBasicInfo(o, app);
				// Skips a pair of package and version the user chose to ignore, and skips apps
				// without an id or package.
				if (datamanager.isIgnoreUpgrade(app.pkg, app.vercode) || !isValidApp(app)) {
					continue;
				}
				mayUpdates.add(app);
			}

			for (AppInfo n : mayUpdates) {
				PackageManager packageManager = AppStoreWrapper.getInstance().getApplicationContext().getPackageManager();
				PackageInfo packageInfo = null;
				try {
					packageInfo = packageManager.getPackageInfo(n.pkg, 0);
				} catch (Exception e) {
					Log.e("Protocol", "Protocol", e);
				}

				// Keeps only installed apps whose server version is newer. If the installed
				// versionCode is 41, server version 42 is kept and 41 is skipped. A package that
				// is not installed makes getPackageInfo throw, which leaves packageInfo null, so
				// it is skipped too.
				if (packageInfo == null || n.vercode <= packageInfo.versionCode) {
					// no need to update
					continue;
				}

				// really need to update
				datamanager.addAppInfoNotNotify("900", n);
				datamanager.setNeedUpgradeFlagNotNotify(n);
			}
			datamanager.sendObserver("900");

		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
		return TRUE_STRING;
	}

	/**
	 * 获取安装历史
	 * 
	 * @param content
	 * @return 有更多内容时为"HasModeContent"，否则为"true"；出错时为错误信息或"Exception"
	 */
	public String parseInstallHistory(String content, String firstKey) {
		// Appends to firstKey without clearing, so callers clear before loading the first page.
		// Entries without an InstallDate are dropped, and entries are not checked with isValidApp.
		AppInfoManager datamanager = AppInfoManager.getInstance();
		// 查到有其它内容，返回到客户端可加载更多
		boolean haveOtherObject = false;
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}
			JSONObject dataObject = jsonObject.getJSONObject("Data");
			haveOtherObject = hasKey(dataObject, "HaveOtherObject") ? dataObject.getBoolean("HaveOtherObject") : false;
			JSONArray apps = dataObject.getJSONArray("List");
			for (int j = 0; j < apps.length(); j++) {
				JSONObject appItem = apps.getJSONObject(j);
				AppInfo app = toAppInfo(appItem);
				fillAppBasicInfo(appItem, app);
				app.installdate = hasKey(appItem, "InstallDate") ? appItem.getString("InstallDate") : null;
				if (!TextUtils.isEmpty(app.installdate)) {
					// Keeps the first 19 characters, so a timestamp with fractional seconds is cut
					// down to whole seconds.
					if (app.installdate.length() > 19) {
						// 只保留到秒，如 "yyyy-MM-dd HH:mm:ss"
						app.installdate = app.installdate.substring(0, 19);
					}
					datamanager.addAppInfo(firstKey, app);
				}
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
		return haveOtherObject ? "HasModeContent" : TRUE_STRING;
	}

	/**
	 * 更新指定分类下的app
	 * 
	 * @param content
	 * @param categoryId
	 * @return
	 */
	public String parseCategoryAppList(String content, String categoryId) {
		AppInfoManager datamanager = AppInfoManager.getInstance();
		// Clears the list for this category before parsing, so even an error reply leaves it
		// empty.
		datamanager.clearAppInfos("700" + categoryId);
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}

			JSONObject dataObject = jsonObject.getJSONObject("Data");

			JSONArray apps = dataObject.getJSONArray("AppList");

			for (int j = 0; j < apps.length(); j++) {
				JSONObject appItem = apps.getJSONObject(j);
				// Integer plus String concatenates, giving the same key as the clear above;
				// categoryId "12" gives "70012".
				String type = Integer.valueOf("700") + categoryId;
				AppInfo app = toAppInfo(appItem);
				fillAppBasicInfo(appItem, app);
				if (isValidApp(app)) {
					datamanager.addAppInfo(type, app);
				}
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
		return TRUE_STRING;
	}

	/**
	 * 解析搜索结果
	 * 
	 * @param content
	 * @return
	 */
	public String parseResultAppList(String content) {
		// Clears "500" first, then stores valid apps from ResultAppList.
		AppInfoManager datamanager = AppInfoManager.getInstance();
		datamanager.clearAppInfos("500");
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}

			JSONObject dataObject = jsonObject.getJSONObject("Data");
			JSONArray apps = dataObject.getJSONArray("ResultAppList");

			for (int j = 0; j < apps.length(); j++) {
				JSONObject appItem = apps.getJSONObject(j);

				String Source = "";
				if (hasKey(appItem, "Source")) {
					String s = appItem.getString("Source");
					if (!TextUtils.isEmpty(s)) {
						Source = s;
					}
				}
				// Entries whose Source is "UC" are not stored as AppInfo; only their package name
				// goes to WdjSearchEngine.
				if ("UC".equals(Source)) {
					String packname = getPackageNameFromJson(appItem);
					WdjSearchEngine.getInstance().addResultSearchPackage(packname);
					continue;
				}
				AppInfo app = toAppInfo(appItem);
				fillAppBasicInfo(appItem, app);
				if (isValidApp(app)) {
					datamanager.addAppInfo("500", app);
				}
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
		return TRUE_STRING;
	}

	/**
	 * 根据搜索结果返回联想信息
	 * 
	 * @param content
	 * @param keyword
	 * @return
	 */
	public String parseSuggest(String content, String keyword) {
		// The suggestion is cleared first and set only at the end, so any failure leaves it empty.
		// AssociationWordListV2 and RecommandAppList are both required.
		AppInfoManager datamanager = AppInfoManager.getInstance();
		datamanager.clearSuggest();
		try {
			// words[0] is always the typed keyword. With keyword "map" and names "map" and "maps",
			// words ends as ["map", "maps"].
			SearchResult sr = new SearchResult();
			// 填写联想级别为第0级，即输入词
			sr.words.add(keyword);

			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}

			JSONObject dataObject = jsonObject.getJSONObject("Data");

			// 填充联想词
			JSONArray jsonAssociationWordList = dataObject.getJSONArray("AssociationWordListV2");
			for (int j = 0; j < jsonAssociationWordList.length(); j++) {
				JSONObject relateWord = jsonAssociationWordList.getJSONObject(j);

				String Source = "";
				if (hasKey(relateWord, "Source")) {
					String s = relateWord.getString("Source");
					if (!TextUtils.isEmpty(s)) {
						Source = s;
					}
				}
				if ("UC".equals(Source)) {
					// "UC" entries are filled into a fresh AppInfo rather than the cached one, so
					// they never change shared objects.
					AppInfo app = new AppInfo();
					fillAppBasicInfo(relateWord, app);
					// 如果联想词是“空”，则加上解析出来的第一个词
					if (TextUtils.isEmpty(keyword)) {
						sr.words.add(app.name);
					} else {
						if (!TextUtils.isEmpty(app.name) && !keyword.equals(app.name)) {
							sr.words.add(app.name);
						}
					}

					String packname = getPackageNameFromJson(relateWord);
					WdjSearchEngine.getInstance().addSuggestHistory(packname);
					continue;
				}
				AppInfo relateApp = toAppInfo(relateWord);
				fillAppBasicInfo(relateWord, relateApp);
				// 如果联想词是“空”，则加上解析出来的第一个词
				if (TextUtils.isEmpty(keyword)) {
					sr.words.add(relateApp.name);
				} else {
					if (!TextUtils.isEmpty(relateApp.name) && !keyword.equals(relateApp.name)) {
						sr.words.add(relateApp.name);
					}
				}
			}

			// 填充联想App
			JSONArray jsonRecommandAppList = dataObject.getJSONArray("RecommandAppList");
			for (int j = 0; j < jsonRecommandAppList.length(); j++) {
				JSONObject recommandApp = jsonRecommandAppList.getJSONObject(j);

				String Source = "";
				if (hasKey(recommandApp, "Source")) {
					String s = recommandApp.getString("Source");
					if (!TextUtils.isEmpty(s)) {
						Source = s;
					}
				}
				// "UC" recommendations appear in the suggestion but are not registered in
				// AppInfoManager, unlike the others, which go under "501".
				if ("UC".equals(Source)) {
					AppInfo app = new AppInfo();
					fillAppBasicInfo(recommandApp, app);
					sr.apps.add(app);

					String packname = getPackageNameFromJson(recommandApp);
					WdjSearchEngine.getInstance().addSuggestPackage(packname);
					continue;
				}

				AppInfo app = toAppInfo(recommandApp);
				fillAppBasicInfo(recommandApp, app);
				sr.apps.add(app);
				datamanager.addAppInfo("501", app);
			}
			datamanager.setSuggest(sr);
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
		return TRUE_STRING;
	}

	/**
	 * 解析最受欢迎列表
	 * 
	 * @param content
	 * @return
	 */
	public String parseMostSearch(String content) {
		// Clears both most-search lists first. The as_v2_loadmostsearch flag decides which keys
		// are read, and must match the flag used by getMostSearchAppListUrl.
		AppInfoManager datamanager = AppInfoManager.getInstance();
		datamanager.clearMostSearchAppsAndWords();
		try {
			JSONObject jsonObject = new JSONObject(content);
			String status = jsonObject.getString("Status");
			if (!"Success".equals(status)) {
				return jsonObject.getString("ErrorMessage");
			}
			JSONObject dataObject = jsonObject.getJSONObject("Data");

			if (AppStoreApplication.getInstance().getResources().getBoolean(R.bool.as_v2_loadmostsearch)) {
				// 最受欢迎app列表
				JSONArray apps1 = dataObject.getJSONArray("MostSearchAppList");
				for (int j = 0, size = apps1.length(); j < size; j++) {
					JSONObject o = apps1.getJSONObject(j);
					String Source = "";
					if (hasKey(o, "Source")) {
						String s = o.getString("Source");
						if (!TextUtils.isEmpty(s)) {
							Source = s;
						}
					}
					// "UC" entries are kept only when as_v2_loadmostsearch_wdj is set. Other
					// entries join the list only if valid, yet they are recorded under "503"
					// either way.
					if ("UC".equals(Source)) {
						if (AppStoreApplication.getInstance().getResources().getBoolean(R.bool.as_v2_loadmostsearch_wdj)) {
							AppInfo app = new AppInfo();
							fillAppBasicInfo(o, app);
							datamanager.getMostSearcApps().add(app);
							String packname = getPackageNameFromJson(o);
							WdjSearchEngine.getInstance().addMostSearchPackage(packname);
						}
					} else {
						AppInfo app = toAppInfo(o);
						fillAppBasicInfo(o, app);
						if(isValidApp(app)){
							datamanager.getMostSearcApps().add(app);
						}
						datamanager.addAppInfo("503", app);
					}
				}
				
				// The keyword list is optional here. Its entries are app objects whose names
				// become the keywords, after filterKeywordApps has dropped installed apps.
				if(dataObject.has("RecommandKeywordListV2")){
					JSONArray apps2 = dataObject.getJSONArray("RecommandKeywordListV2");
					int lengthTemp = apps2.length();
					ArrayList<AppInfo> listTempInfo = new ArrayList<AppInfo>();
					for (int j = 0; j < lengthTemp; j++) {
						JSONObject o = apps2.getJSONObject(j);
						String Source = "";
						if (hasKey(o, "Source")) {
							String s = o.getString("Source");
							if (!TextUtils.isEmpty(s)) {
								Source = s;
							}
						}
						if ("UC".equals(Source)) {
							if (AppStoreApplication.getInstance().getResources().getBoolean(R.bool.as_v2_loadmostsearch_wdj)) {
								AppInfo app = new AppInfo();
								fillAppBasicInfo(o, app);
								listTempInfo.add(app);
							}
						} else {
							AppInfo app = toAppInfo(o);
							fillAppBasicInfo(o, app);
							if(isValidApp(app)){
								listTempInfo.add(app);
							}
							datamanager.addAppInfo("503", app);
						}
					}
					ArrayList<AppInfo> temp = filterKeywordApps(listTempInfo);
					for (int i = 0; i < temp.size(); i++) {
						datamanager.getMostSearchWords().add(temp.get(i).name);
					}
				}
				
			} else {
				// 最受欢迎app列表
				JSONArray apps1 = dataObject.getJSONArray("MostSearchAppList");
				for (int j = 0, size = apps1.length(); j < size; j++) {
					JSONObject o = apps1.getJSONObject(j);
					AppInfo app = toAppInfo(o);
					fillAppBasicInfo(o, app);
					if(isValidApp(app)){
						datamanager.getMostSearcApps().add(app);
					}
					datamanager.addAppInfo("503", app);
				}

				// 热门关键字列表
				JSONArray apps2 = dataObject.getJSONArray("RecommandKeywordList");
				for (int j = 0, size = apps2.length(); j < size; j++) {
					String keyword = apps2.getString(j);
					datamanager.getMostSearchWords().add(keyword);
				}
			}
		} catch (Exception e) {
			Log.e("Protocol", "Protocol", e);
			return "Exception";
		}
		return TRUE_STRING;
	}
	
	/**
	 * A list of 9 or fewer is returned unchanged, as the same object. Longer lists yield at most 9
	 * apps, skipping installed ones until only exactly enough items remain to reach 9, which are
	 * then taken whether installed or not. For 12 apps whose first three are installed: at i = 3
	 * the count is 12 - 3 + 0 = 9, so items 3 to 11 are returned.
	 */
	public ArrayList<AppInfo> filterKeywordApps(ArrayList<AppInfo> list) {
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		Log.i("SearchManager", "KeyWordFilter app list size:" + list.size());
		if (list != null && list.size() > 9) {
			for (int i = 0; i < list.size(); i++) {
				int exceptCount = list.size() - i + result.size();
				if (exceptCount == 9) {
					while (i < list.size()) {
						result.add(list.get(i));
						i++;
					}
					break;
				} else {
					if (result.size() == 9) {
						return result;
					} else {
						if (!isAppInstalled(list.get(i).pkg)) {
							result.add(list.get(i));
						}
					}
				}
			}
		} else {
			return list;
		}
		return result;
	}
    
    /**
     * getPackageInfo throws when the package is absent; any exception is reported as not
     * installed.
     */
    public boolean isAppInstalled(String packageName) {
    	PackageManager packageManager = AppStoreWrapper.getInstance().getApplicationContext().getPackageManager();
        try
        {
             packageManager.getPackageInfo(packageName, 0);
             return true;
        } catch (Exception e)
        {
             return false;
        }
    }

	/**
	 * 解析一键安装列表
	 * 
	 * @param content
	 * @return
	 */
	public String parseOneKeyInstall(String content) {
		// Parses into the "OKI" module list by appending; callers clear it when a fresh list is
		// wanted.
		return parseModules(content, "OKI");
	}

	/**
	 * 确认属性是否存在且不为null
	 * 
	 * @param obj
	 * @param key
	 * @return
	 */
	public static boolean hasKey(JSONObject obj, String key) {
		// Absent keys and explicit JSON nulls both count as missing, so {"Tags": null} gives
		// false. A null object or an empty key also gives false.
		if (obj == null || TextUtils.isEmpty(key)) {
			return false;
		}
		try {
			if (obj.has(key) && !obj.isNull(key))
				return true;
			else
				return false;
		} catch (Exception e) {
		}
		return false;
	}

	// 是否是合法的app
	public static boolean isValidApp(AppInfo app) {
		// An app needs a non-empty id and package to be stored in the lists; a null app fails the
		// check.
		if (app == null || TextUtils.isEmpty(app.id) || TextUtils.isEmpty(app.pkg)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when PackageName is missing or JSON null.
	 */
	public String getPackageNameFromJson(JSONObject o) {
		String pkg = null;
		try {
			if (hasKey(o, "PackageName")) {
				pkg = o.getString("PackageName");
			}
		} catch (Exception e) {
		}

		return pkg;
	}

	/**
	 * Returns the cached AppInfo for the package when one exists, so callers change an object
	 * shared with other lists; its ad tracking is reset first. A new AppInfo gets only the
	 * package, and callers fill the rest with fillAppBasicInfo.
	 */
	public AppInfo toAppInfo(JSONObject obj) {
		String pkg = getPackageNameFromJson(obj);
		AppInfo info = AppInfoManager.getInstance().getAppInfo(pkg);
		if(info == null){
			info = new AppInfo();
			if(!TextUtils.isEmpty(pkg)){
				info.pkg = pkg;
			}
		}else{
			info.dataCollectionInfo.reset();
		}
		return info;
	}
}
