package com.zaltator.android.appstore.model;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The in-memory pool of what the server sent and what is on the device: app lists and page
 * modules keyed by a type string ("100" page apps, "500" search results, "900" upgrades, "9997"
 * known, "9998" downloaded, "9999" installed, ...), banners, plugins, hot words, suggestions,
 * paging positions, ignored upgrades and the installed-app entries. Observers hear of changes
 * by type on the main thread.
 */
public class AppInfoManager {

	public interface AppInfoObserver {
		void onDataChanged(String dataType);
	}

	/** Third-party search lists keep their own copies, apart from the store's apps. */
	private static final String EXT_SEARCH = "Exteral_Search_Data";
	private static final String WDJ_SEARCH = "WDJ_Search_Data";

	private static AppInfoManager instance;

	private final Map<String, ArrayList<AppInfo>> appInfos = new HashMap<>();
	private final Map<String, AppInfo> byPackage = new HashMap<>();
	private final Map<String, ArrayList<BaseModule>> modules = new HashMap<>();
	private final Map<String, ArrayList<Banner>> banners = new HashMap<>();
	private final Map<String, ArrayList<AdIcon>> adIcons = new HashMap<>();
	private final ArrayList<Advert> plugins = new ArrayList<>();
	private final ArrayList<SearchStyle> hotwords = new ArrayList<>();
	private final ArrayList<AppInfo> mostSearchApps = new ArrayList<>();
	private final ArrayList<String> mostSearchWords = new ArrayList<>();
	private final Map<String, Integer> typePages = new HashMap<>();
	private final Map<String, HashSet<Integer>> ignoredUpgrades = new HashMap<>();
	private final ArrayList<LocalApp> appEntries = new ArrayList<>();
	private final ArrayList<AppInfoObserver> observers = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SearchResult suggest;

	public static synchronized AppInfoManager getInstance() {
		if (instance == null) {
			instance = new AppInfoManager();
		}
		return instance;
	}

	// ---- apps by type ----

	/** The store's app for this package, whichever list holds it. */
	public synchronized AppInfo getAppInfo(String pkg) {
		return pkg == null ? null : byPackage.get(pkg);
	}

	public synchronized AppInfo getAppInfoByAppId(String appId) {
		if (TextUtils.isEmpty(appId)) {
			return null;
		}
		for (AppInfo app : byPackage.values()) {
			if (appId.equals(app.id)) {
				return app;
			}
		}
		return null;
	}

	public synchronized AppInfo get360SearchAppInfoByAppId(String appId) {
		ArrayList<AppInfo> list = appInfos.get(EXT_SEARCH);
		if (list != null && appId != null) {
			for (AppInfo app : list) {
				if (appId.equals(app.id)) {
					return app;
				}
			}
		}
		return null;
	}

	public synchronized AppInfo getAppInfoInType(String type, String pkg) {
		ArrayList<AppInfo> list = appInfos.get(type);
		if (list != null && pkg != null) {
			for (AppInfo app : list) {
				if (pkg.equals(app.pkg)) {
					return app;
				}
			}
		}
		return null;
	}

	/** The first app of a list that holds one app (a detail stored under its id or package). */
	public synchronized AppInfo getSingleAppInfoInType(String type) {
		ArrayList<AppInfo> list = appInfos.get(type);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/** The live list of a type, or null when nothing was stored under it. */
	public synchronized ArrayList<AppInfo> getAppInfos(String type) {
		return appInfos.get(type);
	}

	public void addAppInfo(String type, AppInfo app) {
		addAppInfoNotNotify(type, app);
		sendObserver(type);
	}

	/** Adds the app, replacing the entry of the same package in that list. */
	public synchronized void addAppInfoNotNotify(String type, AppInfo app) {
		if (type == null || app == null) {
			return;
		}
		ArrayList<AppInfo> list = appInfos.get(type);
		if (list == null) {
			list = new ArrayList<>();
			appInfos.put(type, list);
		}
		int index = indexOf(list, app.pkg);
		if (index >= 0) {
			list.set(index, app);
		} else {
			list.add(app);
		}
		index(type, app);
	}

	/** Stores the app under a type, first emptying that type when clear is set. */
	public void addAppInfoForType(String type, AppInfo app, boolean clear) {
		synchronized (this) {
			if (clear) {
				appInfos.remove(type);
			}
		}
		addAppInfo(type, app);
	}

	public void removeAppInfo(String type, AppInfo app) {
		synchronized (this) {
			ArrayList<AppInfo> list = appInfos.get(type);
			if (list == null || app == null) {
				return;
			}
			int index = indexOf(list, app.pkg);
			if (index < 0) {
				return;
			}
			list.remove(index);
		}
		sendObserver(type);
	}

	public void clearAppInfos(String type) {
		synchronized (this) {
			ArrayList<AppInfo> list = appInfos.get(type);
			if (list != null) {
				list.clear();
			}
		}
		sendObserver(type);
	}

	/** Tells observers that this app's state changed. */
	public void updateAppInfo(AppInfo app) {
		if (app != null) {
			synchronized (this) {
				if (getAppInfoInType(EXT_SEARCH, app.pkg) != app && getAppInfoInType(WDJ_SEARCH, app.pkg) != app) {
					index(null, app);
				}
			}
			sendObserver(app.pkg);
		}
	}

	private static int indexOf(ArrayList<AppInfo> list, String pkg) {
		for (int i = 0; pkg != null && i < list.size(); i++) {
			if (pkg.equals(list.get(i).pkg)) {
				return i;
			}
		}
		return -1;
	}

	private void index(String type, AppInfo app) {
		if (!TextUtils.isEmpty(app.pkg) && !EXT_SEARCH.equals(type) && !WDJ_SEARCH.equals(type)) {
			byPackage.put(app.pkg, app);
		}
	}

	// ---- page modules ----

	/** A copy: loaders fill the lists on background threads while the lists on screen read them. */
	public synchronized ArrayList<BaseModule> getModules(String key) {
		ArrayList<BaseModule> list = modules.get(key);
		return list == null ? null : new ArrayList<>(list);
	}

	public synchronized void addModule(String key, BaseModule module) {
		if (key == null || module == null) {
			return;
		}
		ArrayList<BaseModule> list = modules.get(key);
		if (list == null) {
			list = new ArrayList<>();
			modules.put(key, list);
		}
		if (module instanceof AppInfo) {
			index(key, (AppInfo) module);
		}
		list.add(module);
	}

	public synchronized void addModuleAtFirst(String key, BaseModule module) {
		addModule(key, module);
		ArrayList<BaseModule> list = modules.get(key);
		list.remove(list.size() - 1);
		list.add(0, module);
	}

	/** Removes the module at index from the stored list (getModules hands out copies). */
	public synchronized void removeModuleAt(String key, int index) {
		ArrayList<BaseModule> list = modules.get(key);
		if (list != null && index >= 0 && index < list.size()) {
			list.remove(index);
		}
	}

	public synchronized void clearModules(String key) {
		ArrayList<BaseModule> list = modules.get(key);
		if (list != null) {
			list.clear();
		}
	}

	public synchronized void removeModuleData(String key) {
		modules.remove(key);
	}

	// ---- banners, icons, plugins ----

	public synchronized void addBanner(String key, Banner banner) {
		ArrayList<Banner> list = banners.get(key);
		if (list == null) {
			list = new ArrayList<>();
			banners.put(key, list);
		}
		list.add(banner);
	}

	public synchronized void addAdIcon(String key, AdIcon icon) {
		ArrayList<AdIcon> list = adIcons.get(key);
		if (list == null) {
			list = new ArrayList<>();
			adIcons.put(key, list);
		}
		list.add(icon);
	}

	public synchronized void addPlugin(Advert plugin) {
		plugins.add(plugin);
	}

	/** Plugins of one plugin type ("A" popup, "B" banner). */
	public synchronized ArrayList<Advert> getPluginsByType(String type) {
		ArrayList<Advert> list = new ArrayList<>();
		for (Advert plugin : plugins) {
			if (type != null && type.equals(plugin.plugin_type)) {
				list.add(plugin);
			}
		}
		return list;
	}

	// ---- search ----

	public synchronized void addSearchHotword(SearchStyle hotword) {
		hotwords.add(hotword);
	}

	public synchronized ArrayList<SearchStyle> getSearchHotwords() {
		return hotwords;
	}

	public synchronized SearchResult getSuggest() {
		return suggest;
	}

	public synchronized void setSuggest(SearchResult suggest) {
		this.suggest = suggest;
	}

	public synchronized void clearSuggest() {
		suggest = null;
	}

	public synchronized ArrayList<AppInfo> getMostSearcApps() {
		return mostSearchApps;
	}

	public synchronized ArrayList<String> getMostSearchWords() {
		return mostSearchWords;
	}

	public synchronized void clearMostSearchAppsAndWords() {
		mostSearchApps.clear();
		mostSearchWords.clear();
	}

	// ---- paging ----

	/** The next page to ask for under this type, 0 at first. */
	public synchronized int getTypePage(String type) {
		Integer page = typePages.get(type);
		return page == null ? 0 : page;
	}

	public synchronized void addTypePage(String type, int page) {
		typePages.put(type, page);
	}

	// ---- ignored upgrades ----

	public synchronized boolean isIgnoreUpgrade(String pkg, int vercode) {
		HashSet<Integer> codes = ignoredUpgrades.get(pkg);
		return codes != null && codes.contains(vercode);
	}

	public synchronized void addIgnoreList(String pkg, int vercode) {
		HashSet<Integer> codes = ignoredUpgrades.get(pkg);
		if (codes == null) {
			codes = new HashSet<>();
			ignoredUpgrades.put(pkg, codes);
		}
		codes.add(vercode);
	}

	// ---- installed apps ----

	public synchronized ArrayList<LocalApp> getAppEntries() {
		return appEntries;
	}

	/** Adds an installed app; last tells observers once the whole list is in ("9999"). */
	public void addLocalAppEntry(LocalApp entry, boolean last) {
		synchronized (this) {
			appEntries.add(entry);
		}
		if (last) {
			sendObserver("9999");
		}
	}

	public void putFileToAppInfo(AppInfo app, File file) {
		if (app != null) {
			app.file = file;
		}
	}

	// ---- state flags ----

	/** Downloaded (1), unless the app is already installed, upgradable or installing. */
	public void setDownloadFlag(AppInfo app) {
		if (app != null && app.flag == 0) {
			app.flag = 1;
			updateAppInfo(app);
		}
	}

	public void setDownloadFlagForce(AppInfo app) {
		if (app != null) {
			app.flag = 1;
			updateAppInfo(app);
		}
	}

	public void setInstallFlag(AppInfo app) {
		if (app != null) {
			app.flag = 2;
			updateAppInfo(app);
		}
	}

	public void restoreToOnlineFlag(AppInfo app) {
		if (app != null) {
			app.flag = 0;
			updateAppInfo(app);
		}
	}

	public void setNeedUpgradeFlagNotNotify(AppInfo app) {
		if (app != null) {
			app.flag = 3;
		}
	}

	// ---- observers ----

	public synchronized void registerDataObserver(AppInfoObserver observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public synchronized void unregisterDataObserver(AppInfoObserver observer) {
		observers.remove(observer);
	}

	/** Tells every observer, on the main thread, that the data of this type changed. */
	public void sendObserver(final String dataType) {
		final ArrayList<AppInfoObserver> copy;
		synchronized (this) {
			if (observers.isEmpty()) {
				return;
			}
			copy = new ArrayList<>(observers);
		}
		Runnable notify = new Runnable() {
			@Override
			public void run() {
				for (AppInfoObserver observer : copy) {
					observer.onDataChanged(dataType);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notify.run();
		} else {
			mainHandler.post(notify);
		}
	}
}
