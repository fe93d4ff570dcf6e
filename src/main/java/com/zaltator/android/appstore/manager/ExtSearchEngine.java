/*
 * Queries a remote app-search service and turns its JSON replies into AppInfo objects, which the
 * rest of the store then reads from AppInfoManager. Each public entry point (keyword search, ad
 * check by package, tag search, detail fetch) builds a URL and a request from device data, runs
 * the HTTP call on the AsyncTask thread pool, and parses the reply into AppInfoManager under a
 * string key. It then tells the StatusCallback on the UI thread whether that key is ready. The
 * singleton's adSpaceMode, set by some entry points just before they build their URL, picks which
 * ad-space id resource goes into the query string. The static idToPkg/pkgToId maps collect every
 * id–package pair that either parser sees.
 */
package com.zaltator.android.appstore.manager;

import static com.zaltator.android.appstore.h5.ServerProtocol.hasKey;
import static com.zaltator.android.appstore.h5.ServerProtocol.isValidApp;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.behavior.ExtSearchTracker;
import com.zaltator.android.appstore.http.EntityReader;
import com.zaltator.android.appstore.http.HttpClientHolder;
import com.zaltator.android.appstore.http.ProgressListener;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExtSearchEngine {

    private static ExtSearchEngine instance;
    /**
     * Server app id to package name. Both parsers add a pair only when id and pkg are both
     * non-empty, and they lock on this map while also writing pkgToId, so the two maps change
     * together.
     */
    public static final HashMap<String, String> idToPkg = new HashMap<>();
    public static final HashMap<String, String> pkgToId = new HashMap<>();
	/**
	 * 0 selects the ext_search_adspaceid resource in buildSearchUrl, buildAdCheckUrl and
	 * buildDetailUrl; any other value, such as the 2 set by checkAdApp, selects
	 * ext_search_adspaceid_import. Entry points set it before building their URL, so that order
	 * matters.
	 */
	private int adSpaceMode = 0;
	/**
	 * Built on the first isBlacklisted call that finds a usable source and reused after that. It
	 * stays null while the bundled fallback is missing or empty, so the lookup is attempted again
	 * on the next call.
	 */
	private HashSet<String> blacklist;

	/**
	 * Lazily creates the one shared instance. The second null check inside the synchronized block
	 * keeps two threads that race on first use from each constructing an engine.
	 */
	public static ExtSearchEngine getInstance() {
		if (instance == null) {
			synchronized (AppManager.class) {
				if (instance == null) {
					instance = new ExtSearchEngine();
				}
			}
		}
		return instance;
	}

	protected ExtSearchEngine() {
    }

	public void setAdSpaceMode(int mode) {
		this.adSpaceMode = mode;
	}

    /**
     * Keyword search for page 0 with 20 results. The results reach callers only through
     * AppInfoManager's "Exteral_Search_Data" list, which parseSearchResults fills; the callback
     * carries just that key. An empty word or a null callback returns without any callback.
     */
    public void searchExternal(String word, final StatusCallback callback) {
        if (TextUtils.isEmpty(word) || callback == null) return;

		// Must run before buildSearchUrl below, which reads the mode to choose the ad-space id.
		ExtSearchEngine.getInstance().setAdSpaceMode(0);

        final String searchUrl = buildSearchUrl();
        final String searchBody = buildSearchBody(word, 0, 20);

        new AsyncTask<Void, Integer, Void>() {
            ArrayList<AppInfo> results;

            @Override
            protected void onPreExecute() {
				super.onPreExecute();
                // Runs on the UI thread before doInBackground starts, so the previous result list
                // is empty before the parser adds new entries under the same key.
                AppInfoManager.getInstance().clearAppInfos("Exteral_Search_Data");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // When the resource flag is off, an empty list is used instead of a request, so
                // the callback still reports success with no data.
                boolean enable = AppStoreApplication.getInstance().getResources().getBoolean(R.bool.appstore_ext_search_enable);
                if (enable) {
                    results = requestSearch(searchUrl, searchBody, 0);
                } else {
                    results = new ArrayList<>();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // requestSearch returns null only when sending or reading failed; a reply that
                // fails to parse still gives a (possibly partial) list and counts as success.
                if(results != null) {
					// The 0 and 20 match the page and size that were put into the request body.
					callback.reportStatus("Page", "Exteral_Search_Data", 0, 20, true);
                } else {
                    callback.reportFailure("Page", "Exteral_Search_Data",
                            new NullPointerException("NO RESULT"), 0, "");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null or empty packages are never blacklisted. On the first call, the set is taken from
     * GeneralActionManager's package list when one exists, otherwise from the bundled
     * appstore3rd_blacklist string array. Once built, it is not refreshed.
     */
    private static boolean isBlacklisted(String pkg) {
        if(null == pkg || pkg.isEmpty()) {
            return false;
        }
        ExtSearchEngine engine = ExtSearchEngine.getInstance();
        if(null == engine.blacklist) {
            // prefer the blacklist from GeneralActionManager, fall back to the bundled resource
            GeneralActionManager.GeneralAction action = GeneralActionManager.getInstance().getBlackList();
            if (null == action || null == action.packageList) {
                String[] blacklists = AppStoreApplication.getInstance().getResources().getStringArray(R.array.appstore3rd_blacklist);
                // With no bundled list, blacklist stays null and nothing is filtered; a later call
                // may then pick up a list from GeneralActionManager.
                if (blacklists == null) {
                    return false;
                }
                if (blacklists.length == 0) {
                    return false;
                }
                HashSet<String> blacklistTmp = new HashSet<String>();
                for (String s : blacklists) {
                    blacklistTmp.add(s);
                }
                engine.blacklist = blacklistTmp;
            } else {
                engine.blacklist = new HashSet<String>();
                engine.blacklist.addAll(action.packageList);
            }
        }
        return engine.blacklist.contains(pkg);
    }

    /**
     * POSTs query as a UTF-8 JSON body, reads the whole response as UTF-8 text and parses it.
     * callback is a mode, not a listener: 0 is keyword search, 1 is tag search and 2 is the ad
     * check. Any exception while executing or reading returns null.
     */
    private ArrayList<AppInfo> requestSearch(String url, String query, int callback) {
		HttpClient client = HttpClientHolder.getInstance().getClient();
		HttpPost post = new HttpPost(url);
        StringEntity entity = null;
        try {
            entity = new StringEntity(query, "UTF-8");
        } catch (Exception e) {
            Log.e("ExtSearchEngine", "ExtSearchEngine", e);
        }
        entity.setContentEncoding("UTF-8");
		entity.setContentType("application/json");
		post.setEntity(entity);

		try {
			HttpResponse resp = client.execute(post);
			// The progress listener is empty because only the final text is used.
			String content = String.valueOf((new EntityReader()).readEntity(resp.getEntity(), new ProgressListener() {
				@Override
				public void onProgress(long total, long downloaded, boolean done) {
				}
			}, "UTF-8"));
			return parseSearchResults(content, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Asks the service whether app.pkg is currently offered as an ad. It queries by package name
	 * in mode 2, keeps only entries whose package equals app.pkg, and stores them under "30000_" +
	 * pkg. Because the key is cleared and refilled even for an empty list, a package with no ad
	 * ends up with an empty entry and a success report.
	 */
	public void checkAdApp(final AppInfo app, final StatusCallback callback) {
		if (app == null || app.id == null || callback == null) return;

		// The non-zero mode makes buildAdCheckUrl below choose the import ad-space id.
		ExtSearchEngine.getInstance().setAdSpaceMode(2);

		Log.e("ExtSearchEngine", "check360AdApp, pkg : " + app.pkg);

		final String annonymousPkg = "30000_" + app.pkg;
		final String searchUrl = buildAdCheckUrl();
		final String searchBody = buildPnamesBody(app.pkg, 0, 10);

		new AsyncTask<Void, Integer, Void>() {
			ArrayList<AppInfo> results;

			@Override
			protected Void doInBackground(Void... params) {
				Log.e("ExtSearchEngine", "bindTags : " + app.source);

				results = requestSearch(searchUrl, searchBody, 2);

				if (results != null && results.size() > 0) {
					String expectPkg = app.pkg;
					// Removing index i shifts the next entry into slot i, so i is stepped back to
					// examine it again. For example, packages [x, a, y] with expected a leave just
					// [a].
					for (int i = 0; i < results.size(); i++) {
						String foundPkg = results.get(i).pkg;
						if (!expectPkg.equals(foundPkg)) {
							results.remove(i);
							i--;
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(results != null) {
					// Runs on the UI thread. Clearing first makes the key hold only this reply's
					// entries.
					AppInfoManager.getInstance().clearAppInfos(annonymousPkg);

					for (int i = 0; i < results.size(); i++) {
						AppInfoManager.getInstance().addAppInfo(annonymousPkg, results.get(i));

					}
					callback.reportStatus("AppDetail", annonymousPkg, 0, 0, true);
				} else {
					callback.reportFailure("AppDetail", annonymousPkg,
							new NullPointerException("NO RESULT"), 0, "");
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Keyword-search endpoint. The resource values are appended as they are, without URL encoding.
	 */
	private String buildSearchUrl() {
		String query = "http://zonghe.m.so.com/api/business/index?"
				+ "apppkg=com.example.appstore"
				+ "&adspaceid=" + (adSpaceMode == 0 ? AppStoreApplication.getInstance().getString(R.string.ext_search_adspaceid)
				: AppStoreApplication.getInstance().getString(R.string.ext_search_adspaceid_import))
				+ "&ch=" + AppStoreApplication.getInstance().getString(R.string.ext_search_channel)
				+ "&from=" + AppStoreApplication.getInstance().getString(R.string.ext_search_from);
		return query;
	}

	/**
	 * Tag-search endpoint. It always uses the import ad-space id, whatever adSpaceMode holds, and
	 * adds the device IP and the current time in milliseconds, so no two URLs are alike.
	 */
	private String buildTagUrl() {
		DeviceInfo deviceInfo = AppStoreWrapper.getInstance().getDeviceInfo();
		String query = "http://openbox.mobilem.360.cn/BusinessApp/getTagAppList?"
				+ "apppkg=com.example.appstore"
				+ "&adspaceid=" + AppStoreApplication.getInstance().getString(R.string.ext_search_adspaceid_import)
				+ "&ch=" + AppStoreApplication.getInstance().getString(R.string.ext_search_channel)
				+ "&from=" + AppStoreApplication.getInstance().getString(R.string.ext_search_from)
				+ "&ip=" + deviceInfo.getIpAddress()
				+ "&sdk_track=0"
				+ "&ts=" + System.currentTimeMillis();
		return query;
	}

	/**
	 * Lookup-by-package endpoint, with the same query parameters and adSpaceMode choice as
	 * buildSearchUrl.
	 */
	private String buildAdCheckUrl() {
		String query = "http://zonghe.m.so.com/api/business/queryAdByPnames?"
				+ "apppkg=com.example.appstore"
				+ "&adspaceid=" + (adSpaceMode == 0 ? AppStoreApplication.getInstance().getString(R.string.ext_search_adspaceid)
				: AppStoreApplication.getInstance().getString(R.string.ext_search_adspaceid_import))
				+ "&ch=" + AppStoreApplication.getInstance().getString(R.string.ext_search_channel)
				+ "&from=" + AppStoreApplication.getInstance().getString(R.string.ext_search_from);
		return query;
	}

	/**
	 * start goes into "page" and size into "num", so searchExternal's (0, 20) asks for the first
	 * page of 20.
	 */
	private String buildSearchBody(String word, int start, int size) {
		JSONObject baseJson = buildBaseParams();

		try {
			baseJson.put("searchword", word);
			baseJson.put("num", size);
			baseJson.put("page", start);
		} catch (Exception e) {
            Log.e("ExtSearchEngine", "ExtSearchEngine", e);
		}
		return baseJson.toString();
	}

	/**
	 * Only the tag is added to the device fields; start and size do not reach the body.
	 */
	private String buildTagBody(String tag, int start, int size) {
		JSONObject baseJson = buildBaseParams();

		try {
			baseJson.put("tag", tag);
		} catch (Exception e) {
            Log.e("ExtSearchEngine", "ExtSearchEngine", e);
		}
		return baseJson.toString();
	}

	/**
	 * The package is sent as a one-element "pnames" array. start and size do not reach the body.
	 */
	private String buildPnamesBody(String pkg, int start, int size) {
		JSONObject baseJson = buildBaseParams();

		try {
			JSONArray jarray = new JSONArray();
			jarray.put(pkg);
			baseJson.put("pnames", jarray);
		} catch (Exception e) {
            Log.e("ExtSearchEngine", "ExtSearchEngine", e);
		}
		return baseJson.toString();
	}

	/**
	 * Device and app fields shared by every POST body. One catch covers all puts, so if one
	 * throws, the fields added before it are kept and the rest are missing. "carrier" and "so"
	 * both carry the current operator.
	 */
	private JSONObject buildBaseParams() {
		JSONObject baseJson = new JSONObject();

		DeviceInfo deviceInfo = AppStoreWrapper.getInstance().getDeviceInfo();

		try {
			baseJson.put("imei", deviceInfo.getImei());
			baseJson.put("androidid", DeviceInfo.getAndroidId());
			baseJson.put("serialno", deviceInfo.getSerialNumber());
			baseJson.put("md", getModel());
			baseJson.put("br", getBrand());
			baseJson.put("os", deviceInfo.getSdkVersion());
			baseJson.put("osv", deviceInfo.getOsVersion());
			baseJson.put("carrier", DeviceInfo.getCurrentOperator());
			baseJson.put("sw", deviceInfo.getScreenWidth());
			baseJson.put("sh", deviceInfo.getScreenHeight());
			baseJson.put("dip", deviceInfo.getDensity());
			baseJson.put("apppkg", "com.example.appstore");
			baseJson.put("appname", AppStoreApplication.getInstance().getString(R.string.app_name));
			baseJson.put("appv", "9.0000.39");
			baseJson.put("appvint", 9000039);
			baseJson.put("so", DeviceInfo.getCurrentOperator());
			baseJson.put("net", DeviceInfo.getNetworkClass());
			baseJson.put("ua", deviceInfo.getUserAgent());
		} catch (Exception e) {
            Log.e("ExtSearchEngine", "ExtSearchEngine", e);
		}
		return baseJson;
	}

	/**
	 * GET URL for the detail endpoint. It carries pkg, from, ch and the device's Android id,
	 * serial number and IMEI, appended without URL encoding.
	 */
	public String buildDetailUrl(String pkg) {
		String adspaceid = adSpaceMode == 0 ? AppStoreApplication.getInstance().getString(R.string.ext_search_adspaceid)
				: AppStoreApplication.getInstance().getString(R.string.ext_search_adspaceid_import);
		String ch = AppStoreApplication.getInstance().getString(R.string.ext_search_channel);
		String from = AppStoreApplication.getInstance().getString(R.string.ext_search_from);

		DeviceInfo deviceInfo = AppStoreWrapper.getInstance().getDeviceInfo();

		String query = "http://openbox.mobilem.360.cn/Iservice/GetAppDetail?"
				+ "pname=" + pkg
				+ "&from=" + from
				+ "&ch=" + ch
				+ "&androidId=" + DeviceInfo.getAndroidId()
				+ "&serialNo=" + AppStoreWrapper.getInstance().getDeviceInfo().getSerialNumber()
				+ "&imei=" + AppStoreWrapper.getInstance().getDeviceInfo().getImei();
		return query;
	}

	/**
	 * The storage key is "10001_" plus id, or plus pkg when id is empty. For example, id "" and
	 * pkg "p" give "10001_p". parseDetail stores the app under that key, and the callback reports
	 * success only if requestDetail returned an app.
	 */
	public void fetchAppDetail(String id, String pkg, final StatusCallback callback) {
		if (TextUtils.isEmpty(pkg) || callback == null)
			return;

		ExtSearchEngine.getInstance().setAdSpaceMode(0);

		final String annonymousPkg = "10001_" + (TextUtils.isEmpty(id) ? pkg : id);
		final String expectedUrl = buildDetailUrl(pkg);
		new AsyncTask<Void, Integer, Void>() {
			AppInfo result;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					result = requestDetail(expectedUrl, annonymousPkg, false);
				} catch (Exception e) {
                    Log.e("ExtSearchEngine", "ExtSearchEngine", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// this.result is the task's field; the bare result is onPostExecute's parameter,
				// which is always null here because doInBackground returns null.
				if (this.result != null) {
					callback.reportStatus("AppDetail", annonymousPkg, 0, 0, true);
				} else {
					callback.reportFailure("AppDetail", annonymousPkg,
							new NullPointerException("NO RESULT"), 0, "");
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

  /**
   * GETs the detail URL and returns the last app parseDetail built. A reply with no data entries
   * gives null from parseDetail; reading bindId then throws inside the try, so the method returns
   * null. Any other exception also yields null.
   */
  public AppInfo requestDetail(String expectedUrl, String applyId, boolean useGlobalStorage) {
		HttpClient httpClient = HttpClientHolder.getInstance().getClient();

		HttpGet get = new HttpGet(expectedUrl);
		try {
			HttpResponse resp = httpClient.execute(get);
			String content = String.valueOf((new EntityReader()).readEntity(resp.getEntity(), new ProgressListener() {
				@Override
				public void onProgress(long total, long downloaded, boolean done) {
				}
			}, "UTF-8"));
      AppInfo app = parseDetail(content, applyId, useGlobalStorage);
      // An empty or null bindId becomes the literal "Unknown".
      if (TextUtils.isEmpty(app.bindId)) {
        app.bindId = "Unknown";
      }
			return app;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Finds apps related to app through its bindTags. Mode 1 caps parsing at five entries, and the
	 * app itself is dropped from the results. The rest are stored under "700" + categoryName + "-"
	 * + app.id. Nothing happens if app, its id, its tags or the callback is missing.
	 */
	public void searchByTags(final AppInfo app, final String categoryName, final StatusCallback callback) {
		if (app == null || app.id == null || TextUtils.isEmpty(app.bindTags) || callback == null)
			return;

		final String searchUrl = buildTagUrl();

		Log.e("ExtSearchEngine", "bindTags : " + app.bindTags);

		// Tags are space-separated in AppInfo and sent semicolon-separated; for example, "puzzle
		// casual" is sent as "puzzle;casual".
		final String searchBody = buildTagBody(app.bindTags.replace(" ", ";"), 0, 10);

		new AsyncTask<Void, Integer, Void>() {
			ArrayList<AppInfo> results;

			@Override
			protected Void doInBackground(Void... params) {

				results = requestSearch(searchUrl, searchBody, 1);

				if (results != null && results.size() > 0) {
					String expectPkg = app.pkg;
					for (int i = 0; i < results.size(); i++) {
						String foundPkg = results.get(i).pkg;
						// The loop stops after the first match, so only one copy of the app's own
						// package is removed.
						if (expectPkg.equals(foundPkg)) {
							results.remove(i);
							break;
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// For example, categoryName "games" and app.id "42" give the key "700games-42".
				String categoryId = categoryName + "-" + app.id;
				if (results != null) {
					AppInfoManager.getInstance().clearAppInfos("700" + categoryId);
					for (int i = 0; i < results.size(); i++) {
						AppInfoManager.getInstance().addAppInfo("700" + categoryId, results.get(i));
					}
					callback.reportStatus("AppDetail", "700" + categoryId, 0, 0, true);
				} else {
					callback.reportFailure("AppDetail", "700" + categoryId,
							new NullPointerException("NO RESULT"), 0, "");
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds AppInfo objects in reply order. In mode 1 it stops after five entries. Mode 2 always
	 * creates fresh objects and skips the blacklist and cache. Other modes drop blacklisted
	 * packages and reuse an app already cached under "Exteral_Search_Data" as it is. The "track"
	 * array then attaches reporting URLs by bindid. Any exception ends parsing but still returns
	 * the entries collected so far.
	 */
	private static ArrayList<AppInfo> parseSearchResults(String json, int callback) {
		ArrayList<AppInfo> array = new ArrayList<AppInfo>();
        try {
            JSONObject baseJson = new JSONObject(json);
            JSONObject jsonData;

            int errno = 0;
            if (hasKey(baseJson, "errno"))
                errno = baseJson.getInt("errno");

            int total = 0;
            if (hasKey(baseJson, "total"))
                total = baseJson.getInt("total");

            int endstate = 0;
            if (hasKey(baseJson, "end_state"))
                endstate = baseJson.getInt("end_state");

            JSONArray dataArray = null;
            JSONArray trackArray = null;

            if (hasKey(baseJson, "data"))
                dataArray = baseJson.getJSONArray("data");

            if (hasKey(baseJson, "track"))
                trackArray = baseJson.getJSONArray("track");

            if (dataArray != null) {
                for (int i = 0; i < dataArray.length(); i++) {

                    if (callback == 1) {
                        // i > 4 stops the loop at index 5, so at most indices 0 through 4 are
                        // read.
                        if (i > 4) {
                            break;
                        }
                    }

                    AppInfo app;

                    // ad checks (mode 2) use a fresh object instead of the cached one
                    if (callback != 2) {
                        jsonData = dataArray.getJSONObject(i);
                        if (hasKey(jsonData, "apkid")) {
                            String pkg = jsonData.getString("apkid");
                            // The cache lookup happens before the blacklist test, so a blacklisted
                            // package is skipped even when it is cached.
                            app = AppInfoManager.getInstance().getAppInfoInType("Exteral_Search_Data", pkg);

                            if (isBlacklisted(pkg)) {
                                continue;
                            }

                            if (app == null) {
                                app = new AppInfo();
                                app.pkg = pkg;
                            } else {
                                // A cached app is returned without refreshing its fields from this
                                // reply, and is re-added to the shared list only if isValidApp
                                // accepts it.
                                array.add(app);
                                if (isValidApp(app))
                                    AppInfoManager.getInstance().addAppInfo("Exteral_Search_Data", app);
                                continue;
                            }
                        } else {
                            app = new AppInfo();
                        }
                    } else {
                        app = new AppInfo();
                    }

                    jsonData = dataArray.getJSONObject(i);
                    // A fresh object has no id yet, so this fills pkg from apkid. In mode 2 this
                    // is the only place pkg is set.
                    if (TextUtils.isEmpty(app.id) && hasKey(jsonData, "apkid"))
                        app.pkg = jsonData.getString("apkid");

                    if (TextUtils.isEmpty(app.id) && hasKey(jsonData, "id"))
                        app.id = jsonData.getString("id");

                    if (TextUtils.isEmpty(app.name) && hasKey(jsonData, "name"))
                        app.name = jsonData.getString("name");

                    if (TextUtils.isEmpty(app.type))
                        hasKey(jsonData, "type");

                    if (TextUtils.isEmpty(app.icon_url) && hasKey(jsonData, "logo_url"))
                        app.icon_url = jsonData.getString("logo_url");

                    // Fields from here on are overwritten whenever the key is present, unlike name
                    // and icon above, which only fill blanks.
                    if (hasKey(jsonData, "size"))
                        app.size = jsonData.getString("size");

                    if (hasKey(jsonData, "category"))
                        app.category = jsonData.getString("category");

                    if (hasKey(jsonData, "download_times"))
                        app.downloads = jsonData.getString("download_times");

                    if (hasKey(jsonData, "down_url"))
                        app.file_url = jsonData.getString("down_url");

                    if (hasKey(jsonData, "bindid"))
                        app.bindId = jsonData.getString("bindid");

                    app.source = "360search";

                    if (hasKey(jsonData, "is_ad"))
                        app.isAd = "1".equals(jsonData.getString("is_ad"));

                    if (hasKey(jsonData, "is_g"))
                        app.isgame = jsonData.getInt("is_g") > 0;

                    if (hasKey(jsonData, "apk_md5"))
                        app.md5 = jsonData.getString("apk_md5");

                    if (hasKey(jsonData, "os_version"))
                        app.minSdkVersion = jsonData.getInt("os_version");

                    if (TextUtils.isEmpty(app.sdesc) && hasKey(jsonData, "single_word"))
                        app.sdesc = jsonData.getString("single_word");

                    // The category is used only when sdesc is null; an empty string from an
                    // earlier step is left as it is.
                    if (app.sdesc == null) {
                        app.sdesc = app.category;
                    }

                    if (hasKey(jsonData, "version_name"))
                        app.vername = jsonData.getString("version_name");

                    if (hasKey(jsonData, "version_code"))
                        app.vercode = jsonData.getInt("version_code");

                    if (hasKey(jsonData, "soft_corp_name"))
                        app.developer = jsonData.getString("soft_corp_name");

                    // When soft_corp_name is absent, source is used as the developer name.
                    if (app.developer == null) {
                        if (hasKey(jsonData, "source")) {
                            app.developer = jsonData.getString("source");
                        }
                    }

                    // The download file is looked up only for apps with a name. flag becomes 1
                    // when that file already exists on disk, and getUpgradeState then receives the
                    // app with flag and file set and assigns the final flag.
                    if (!TextUtils.isEmpty(app.name)) {
                        File file = DownloadInfo.getDownloadFile(app);
                        if (app.flag == 0 && file != null && file.exists()) {
                            app.flag = 1;
                        }

                        app.file = file;
                    }

                    app.flag = AppManager.getInstance().getUpgradeState(app);

                    array.add(app);

                    // Only complete id/package pairs are recorded, under idToPkg's lock so that
                    // containsId reads a consistent map.
                    if(!TextUtils.isEmpty(app.id) && !TextUtils.isEmpty(app.pkg)) {
                        synchronized (idToPkg) {
                            idToPkg.put(app.id, app.pkg);
                            pkgToId.put(app.pkg, app.id);
                        }
                    }

                    // Every entry that is not blacklisted goes into the returned list, but only
                    // those passing isValidApp are added to the shared AppInfoManager list.
                    if (isValidApp(app)) {
                        AppInfoManager.getInstance().addAppInfo("Exteral_Search_Data", app);
                    }

                }
            }

            // Each track entry is matched to the first parsed app with an equal bindId. Its
            // tk_imp, tk_clk, tk_ins and tk_act arrays replace that app's show, download, install
            // and first-launch report lists when present.
            if (trackArray != null) {
                for (int i = 0; i < trackArray.length(); i++) {
                    JSONObject track = trackArray.getJSONObject(i);
                    // getString throws when bindid is missing, which ends all parsing through the
                    // outer catch; the apps already collected are still returned.
                    String trackBindId = track.getString("bindid");
                    if (!TextUtils.isEmpty(trackBindId)) {
                        AppInfo targetApp = null;
                        for (int index = 0; index < array.size(); index++) {
                            AppInfo info = array.get(index);
                            if (trackBindId.equals(info.bindId)) {
                                targetApp = info;
                                break;
                            }
                        }

                        if (targetApp != null) {
                            if (hasKey(track, "tk_imp")) {
                                JSONArray tracks = track.getJSONArray("tk_imp");
                                if (tracks != null) {
                                    targetApp.bill_report_show.clear();
                                    for (int j = 0; j < tracks.length(); j++) {
                                        String url = tracks.getString(j);
                                        targetApp.bill_report_show.add(url);
                                    }
                                }
                            }

                            if (hasKey(track, "tk_clk")) {
                                JSONArray tracks = track.getJSONArray("tk_clk");
                                targetApp.bill_report_download.clear();
                                if (tracks != null) {
                                    for (int j = 0; j < tracks.length(); j++) {
                                        String url = tracks.getString(j);
                                        targetApp.bill_report_download.add(url);
                                    }
                                }
                            }

                            if (hasKey(track, "tk_ins")) {
                                JSONArray tracks = track.getJSONArray("tk_ins");
                                if (tracks != null) {
                                    targetApp.bill_report_installed.clear();
                                    for (int j = 0; j < tracks.length(); j++) {
                                        String url = tracks.getString(j);
                                        targetApp.bill_report_installed.add(url);
                                    }

                                }
                            }

                            if (hasKey(track, "tk_act")) {
                                JSONArray tracks = track.getJSONArray("tk_act");
                                if (tracks != null) {
                                    targetApp.bill_report_first_launch.clear();
                                    for (int j = 0; j < tracks.length(); j++) {
                                        String url = tracks.getString(j);
                                        targetApp.bill_report_first_launch.add(url);
                                    }
                                }
                            }

                            // report the impression with the app's list position
                            if (isValidApp(targetApp) && callback != 2) {
                                // The position is i, the index in the track array, not the app's
                                // index in the result list. For example, the third track entry (i
                                // = 2) gives a y offset of two dp72 rows.
                                targetApp.axis = getAxis(i);
                                ExtSearchTracker.getInstance().reportAppShown(targetApp, targetApp.axis[0], targetApp.axis[1]);
                            }
                        }
                    }
                }
            }

            Log.e("ExtSearchEngine", "Get Result : " + array.size());
        } catch (Exception e) {
            Log.e("ExtSearchEngine", "ExtSearchEngine", e);
        }

        return array;
    }

	/**
	 * Returns {x, y} in pixels, with x always 0 and y equal to position times the dp72 dimension.
	 * For example, if dp72 resolves to 216 px, position 3 gives {0, 648}.
	 */
	private static int[] getAxis(int position) {
		int distance = AppStoreApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.dp72);
		return new int[]{0, distance * position};
	}

	/**
	 * Parses every entry in "data" but returns only the last app built, or null when there are
	 * none. Unless useGlobal is set, an app cached under appId with the same apkid is reused, so
	 * the fill-blank fields keep their existing values and the details merge into that object.
	 * Valid apps are stored under appId. On an exception, the app assigned most recently is
	 * returned, possibly only partly filled.
	 */
	private static AppInfo parseDetail(String json, String appId, boolean useGlobal) {
		AppInfo app = null;
        try {
            JSONObject baseJson = new JSONObject(json);
            JSONObject jsonData;

            int errno = 0;
            if (hasKey(baseJson, "errno"))
                errno = baseJson.getInt("errno");

            int total = 0;
            if (hasKey(baseJson, "total"))
                total = baseJson.getInt("total");

            int endstate = 0;
            if (hasKey(baseJson, "end_state"))
                endstate = baseJson.getInt("end_state");

            JSONArray dataArray = null;

            if (hasKey(baseJson, "data"))
                dataArray = baseJson.getJSONArray("data");

            if (dataArray != null) {

                for (int i = 0; i < dataArray.length(); i++) {

                    if (!useGlobal) {
                        jsonData = dataArray.getJSONObject(i);
                        if (hasKey(jsonData, "apkid")) {
                            String pkg = jsonData.getString("apkid");
                            app = AppInfoManager.getInstance().getAppInfoInType(appId, pkg);

                            if (app == null) {
                                app = new AppInfo();
                                app.pkg = pkg;
                            }
                        } else {
                            app = new AppInfo();
                        }
                    } else {
                        app = new AppInfo();
                    }

                    jsonData = dataArray.getJSONObject(i);
                    if (TextUtils.isEmpty(app.id) && hasKey(jsonData, "id"))
                        app.id = jsonData.getString("id");

                    // pkg is taken from apkid only when the app does not already carry one.
                    if (TextUtils.isEmpty(app.pkg) && hasKey(jsonData, "apkid"))
                        app.pkg = jsonData.getString("apkid");

                    if (TextUtils.isEmpty(app.name) && hasKey(jsonData, "name"))
                        app.name = jsonData.getString("name");

                    if (TextUtils.isEmpty(app.type))
                        hasKey(jsonData, "type");

                    if (TextUtils.isEmpty(app.icon_url) && hasKey(jsonData, "logo_url"))
                        app.icon_url = jsonData.getString("logo_url");

                    if (hasKey(jsonData, "size"))
                        app.size = jsonData.getString("size");

                    if (hasKey(jsonData, "category"))
                        app.category = jsonData.getString("category");

                    if (hasKey(jsonData, "download_times"))
                        app.downloads = jsonData.getString("download_times");

                    if (hasKey(jsonData, "down_url"))
                        app.file_url = jsonData.getString("down_url");

                    if (hasKey(jsonData, "bindid"))
                        app.bindId = jsonData.getString("bindid");

                    app.source = "360search";

                    if (hasKey(jsonData, "is_ad"))
                        app.isAd = "1".equals(jsonData.getString("is_ad"));

                    if (hasKey(jsonData, "is_g"))
                        app.isgame = jsonData.getInt("is_g") > 0;

                    if (hasKey(jsonData, "apk_md5"))
                        app.md5 = jsonData.getString("apk_md5");

                    if (hasKey(jsonData, "os_version"))
                        app.minSdkVersion = jsonData.getInt("os_version");

                    if (TextUtils.isEmpty(app.sdesc) && hasKey(jsonData, "single_word"))
                        app.sdesc = jsonData.getString("single_word");

                    if (hasKey(jsonData, "version_name"))
                        app.vername = jsonData.getString("version_name");

                    if (hasKey(jsonData, "version_code"))
                        app.vercode = jsonData.getInt("version_code");

                    if (hasKey(jsonData, "soft_corp_name"))
                        app.developer = jsonData.getString("soft_corp_name");

                    if (app.developer == null) {
                        if (hasKey(jsonData, "source")) {
                            app.developer = jsonData.getString("source");
                        }
                    }

                    if (TextUtils.isEmpty(app.desc) && hasKey(jsonData, "brief"))
                        app.desc = jsonData.getString("brief");

                    // Permission separators change from ";" to ","; for example, "a;b" becomes
                    // "a,b".
                    if (TextUtils.isEmpty(app.permissions) && hasKey(jsonData, "uses_permission")) {
                        app.permissions = jsonData.getString("uses_permission");
                        if (app.permissions != null) {
                            app.permissions = app.permissions.replace(";", ",");
                        }
                    }

                    if (TextUtils.isEmpty(app.date) && hasKey(jsonData, "update_time"))
                        app.date = jsonData.getString("update_time");

                    if (TextUtils.isEmpty(app.upgrade_desc) && hasKey(jsonData, "update_info"))
                        app.upgrade_desc = jsonData.getString("update_info");

                    // list_tag always replaces bindTags, which is the value searchByTags reads.
                    if (hasKey(jsonData, "list_tag")) {
                        app.bindTags = jsonData.getString("list_tag");
                    }

                    // Screenshot URLs come as one pipe-separated string, split and trimmed only
                    // when the list is still empty. For example, "u1 | u2" gives ["u1", "u2"].
                    if (app.thumbnail_urls.isEmpty() && hasKey(jsonData, "trumb")) {
                        String value = jsonData.getString("trumb");
                        if (!TextUtils.isEmpty(value)) {
                            String values[] = value.split("\\|");
                            for (String v : values) {
                                app.thumbnail_urls.add(v.trim());
                            }
                        }
                    }

                    if (TextUtils.isEmpty(app.videourl) && hasKey(jsonData, "video_url"))
                        app.videourl = jsonData.getString("video_url");

                    if (TextUtils.isEmpty(app.videothumb) && hasKey(jsonData, "video_bg_image"))
                        app.videothumb = jsonData.getString("video_bg_image");

                    if (!TextUtils.isEmpty(app.name)) {
                        File file = DownloadInfo.getDownloadFile(app);
                        if (app.flag == 0 && file != null && file.exists()) {
                            app.flag = 1;
                        }

                        app.file = file;
                    }

                    // getUpgradeState receives the app after flag and file are set and decides the
                    // stored flag.
                    app.flag = AppManager.getInstance().getUpgradeState(app);

                    if (isValidApp(app)) {
                        // Valid apps are stored under appId, the same key that fetchAppDetail
                        // reports to its callback.
                        AppInfoManager.getInstance().addAppInfoForType(appId, app, true);
                    }

                    if(!TextUtils.isEmpty(app.id) && !TextUtils.isEmpty(app.pkg)) {
                        synchronized (idToPkg) {
                            idToPkg.put(app.id, app.pkg);
                            pkgToId.put(app.pkg, app.id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ExtSearchEngine", "ExtSearchEngine", e);
            // The raw reply is logged so that unparseable content can be inspected.
            Log.e("ExtSearchEngine", "Exception Content: " + json);
        }

        return app;
    }

	/**
	 * A null Build.MODEL becomes "" so the "md" field always holds a string.
	 */
	private String getModel() {
		String model = Build.MODEL;
		if (model == null) {
			model = "";
		}
		return model;
	}

	/**
	 * A null Build.BRAND becomes "" so the "br" field always holds a string.
	 */
	public String getBrand() {
		String brand = Build.BRAND;
		if (brand == null) {
			brand = "";
		}
		return brand;
	}

	/**
	 * True only for a non-empty id that one of the parsers has already recorded. The read takes
	 * the same lock that the parsers hold while writing.
	 */
	public static boolean containsId(String appId) {
		if (TextUtils.isEmpty(appId))
			return false;

		synchronized (idToPkg) {
			return idToPkg.get(appId) != null;
		}
	}
}
