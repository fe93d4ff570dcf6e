/*
 * Loads download rows from the "downloads" table into the uid maps, keeps both in step as
 * downloads are saved, finished, cancelled or removed, and writes single columns back. initialize
 * runs loadJobs once; that pass rewrites some statuses, discards some rows with their files, and
 * sorts the rest into the maps, then broadcasts. save, onDownloadFinished and cancel also report
 * to the DownloadManager listener, and most change paths send a local change broadcast. Every
 * database step opens a new DownloadDatabase and closes it afterwards.
 */
package com.zaltator.android.appstore.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps three in-memory maps keyed by uid beside the "downloads" table. save, cancel and
 * removeByUid drop a uid from all three first, so each uid sits in at most one map. Puts lock the
 * map, as do removals; the clears in loadJobs do not.
 */
public class DownloadDbProvider {

	/**
	 * Set by loadJobs as its pass ends, and by initialize after a load that throws nothing.
	 */
	public boolean initialized = false;
	public boolean initializing = false;
	/**
	 * Filled at load with every kept row whose status is not 200, and by save with each saved
	 * record whatever its status.
	 */
	public HashMap<String,DownloadInfo> activeDownloads;
	/**
	 * Holds rows loaded with status 200, including ones whose file was missing, and each record
	 * finished with status 200.
	 */
	public HashMap<String,DownloadInfo> finishedDownloads;
	/**
	 * Filled only at load, with rows of status 301 or 302 whose table rows were already deleted,
	 * so these entries live in memory only.
	 */
	public HashMap<String,DownloadInfo> stoppedDownloads;
	/**
	 * Told of each change by save, onDownloadFinished and cancel.
	 */
	private DownloadManager listener;
	
	public DownloadDbProvider(DownloadManager l){
		listener = l;
		activeDownloads = new HashMap<String,DownloadInfo>();
		finishedDownloads = new HashMap<String,DownloadInfo>();
		stoppedDownloads = new HashMap<String,DownloadInfo>();
	}

	/**
	 * The guard makes repeat calls no-ops once loaded or while loading. If loadJobs throws before
	 * its per-row loop, for example on a missing column, initialized stays false and a later call
	 * retries.
	 */
	public void initialize() {
		Log.e("DownloadDBProvider","init Database Jobs");
		if (initialized || initializing) {
			return;
		}
		initializing = true;
		try {
			loadJobs();
			initialized = true;
		} catch (Throwable e) {
			Log.e("DownloadDBProvider", "DownloadDBProvider", e);
		} finally {
			initializing = false;
		}
	}
	
	private void loadJobs() {
		long start_time = SystemClock.elapsedRealtime();
		// Clearing first makes a reload replace the maps instead of adding to them.
		activeDownloads.clear();
		finishedDownloads.clear();
		stoppedDownloads.clear();
		initialized = false;
		Context ctx = AppStoreWrapper.getInstance().getApplicationContext();
		DownloadDatabase db = new DownloadDatabase(ctx, "downloads");
		Cursor cursor = db.query(null, null, null, null);
		// A null cursor ends the load with empty maps and sends no broadcasts; initialize still
		// marks it initialized.
		if (cursor == null) {
			db.close();
			return;
		}
		// getColumnIndexOrThrow throws for a missing column; these lookups sit outside the try, so
		// the exception reaches initialize.
		int _idIndex = cursor.getColumnIndexOrThrow("_id");
		int uidIndex = cursor.getColumnIndexOrThrow("uid");
		int appidIndex = cursor.getColumnIndexOrThrow("app_id");
		int nameIndex = cursor.getColumnIndexOrThrow("name");
		int typeIndex = cursor.getColumnIndexOrThrow("type");
		int urlIndex = cursor.getColumnIndexOrThrow("download_url");
		int pathIndex = cursor.getColumnIndexOrThrow("file_path");
		int totalSizeIndex = cursor.getColumnIndexOrThrow("total_size");
		int dlSizeIndex = cursor.getColumnIndexOrThrow("download_size");
		int statusIndex = cursor.getColumnIndexOrThrow("download_status");
		int taggedIndex = cursor.getColumnIndexOrThrow("entity_tag");
		int pkgIndex = cursor.getColumnIndexOrThrow("pkg");
		int iconUrlIndex = cursor.getColumnIndexOrThrow("icon_url");
		int sdescIndex = cursor.getColumnIndexOrThrow("sdesc");
		int downloadTimesIndex = cursor.getColumnIndexOrThrow("download_times");
		int vercodeIndex = cursor.getColumnIndexOrThrow("vercode");
		int bindIdIndex = cursor.getColumnIndexOrThrow("bind_id");
		int sourceIndex = cursor.getColumnIndexOrThrow("source");
		int md5Index = cursor.getColumnIndexOrThrow("md5");
		int bannerIdIndex = cursor.getColumnIndexOrThrow("banner_id");
		int subActionIndex = cursor.getColumnIndexOrThrow("sub_action");
		int location2Index = cursor.getColumnIndexOrThrow("location2");
		try {
			while (true) {
				boolean hasNext = false;
				try {
					// A failing moveToNext is logged and treated as the end of the rows.
					hasNext = cursor.moveToNext();
				} catch (Exception e) {
					Log.e("DownloadDBProvider", "DownloadDBProvider", e);
				}
				if (!hasNext)
					break;
				DownloadInfo downloadInfo = null;
				try {
					String type = cursor.getString(typeIndex);
					String name = cursor.getString(nameIndex);
					String url = cursor.getString(urlIndex);
					String pkg = cursor.getString(pkgIndex);
					downloadInfo = new DownloadInfo(type, name, pkg, url);
					downloadInfo.id = cursor.getInt(_idIndex);
					downloadInfo.uid = cursor.getString(uidIndex);
					downloadInfo.appId = cursor.getString(appidIndex);
					downloadInfo.filePath = cursor.getString(pathIndex);
					downloadInfo.downloadStatus = cursor.getInt(statusIndex);
					// Statuses 1, 4 and 303 are all rewritten to 2, both in memory and in the row.
					// uid must already be set above, because updateStatus matches the row by uid.
					if ((downloadInfo.downloadStatus == 1) || (downloadInfo.downloadStatus == 4)) {
						downloadInfo.downloadStatus = 2;
						updateStatus(downloadInfo);
					}else {
						if(downloadInfo.downloadStatus == 303) {
							downloadInfo.downloadStatus = 2;
							updateStatus(downloadInfo);
						}
					}
					downloadInfo.entityTag = cursor.getString(taggedIndex);
					downloadInfo.iconUrl = cursor.getString(iconUrlIndex);
					downloadInfo.downloadTimes = cursor.getString(downloadTimesIndex);
					downloadInfo.vercode = cursor.getInt(vercodeIndex);
					downloadInfo.bindId = cursor.getString(bindIdIndex);
					downloadInfo.source = cursor.getString(sourceIndex);
					downloadInfo.md5 = cursor.getString(md5Index);
					downloadInfo.bannerId = cursor.getString(bannerIdIndex);
					downloadInfo.subAction = cursor.getString(subActionIndex);
					downloadInfo.location2 = cursor.getString(location2Index);
					// The column holds Base64 of the description bytes; any decode failure is
					// logged and leaves sdesc as the constructor set it.
					try {
						String encode = cursor.getString(sdescIndex);
						byte[] decode = Base64.decode(encode, Base64.DEFAULT);
						downloadInfo.sdesc = new String(decode, "UTF-8");
					} catch (Exception e) {
						Log.e("DownloadDBProvider", "DownloadDBProvider", e);
					}
					downloadInfo.setTotalSize(cursor.getLong(totalSizeIndex), false);
					downloadInfo.setDownloadSize(cursor.getLong(dlSizeIndex), false);
					// The first condition wins regardless of status. For example, a row with
					// total_size 0 and status 200 is discarded, not filed as finished. Discarded
					// rows lose their table row, their file and their temporary file.
					if ((downloadInfo.totalSize <= 0) || (downloadInfo.downloadStatus == 0)
							|| (downloadInfo.downloadStatus == 3)
							|| (downloadInfo.downloadStatus == 301)
							|| (downloadInfo.downloadStatus == 302)) {
						removeByUid(downloadInfo.uid);
						FileUtils.deleteFile(downloadInfo.filePath);
						FileUtils.deleteFile(downloadInfo.tmpPath);

						// Only 301 and 302 are kept after discard, in stoppedDownloads.
						if ((downloadInfo.downloadStatus == 301) || (downloadInfo.downloadStatus == 302))
							synchronized (this.stoppedDownloads) {
								this.stoppedDownloads.put(downloadInfo.uid, downloadInfo);
							}
					} else if (downloadInfo.downloadStatus == 200) {
						// A status-200 row whose file is gone gets status 0 in memory and in the
						// table, but still goes into finishedDownloads.
						if (!FileUtils.fileExists(downloadInfo.filePath)) {
							downloadInfo.downloadStatus = 0;
							updateStatus(downloadInfo);
						}
						synchronized (this.finishedDownloads) {
							this.finishedDownloads.put(downloadInfo.uid, downloadInfo);
						}
					} else {
						// Every remaining status lands here, including 2 from the rewrites above.
						synchronized (this.activeDownloads) {
							this.activeDownloads.put(downloadInfo.uid, downloadInfo);
						}
					}
				} catch (Exception e) {
					Log.e("DownloadDBProvider", "DownloadDBProvider", e);
					// a row that fails to load ends the whole load
					break;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
			this.initialized = true;
			LocalBroadcastManager.getInstance(AppStoreApplication.getInstance()).sendBroadcast(new Intent(
					"com.hmdglobal.appstore.ACTION_DOWNLOADING_CHANGE"));
			LocalBroadcastManager.getInstance(AppStoreApplication.getInstance()).sendBroadcast(new Intent(
					"com.hmdglobal.appstore.ACTION_DOWNLOADDB_LOAD_COMPLETE"));
			long end_time = SystemClock.elapsedRealtime();
			Log.e("DownloadDBProvider","initJobs consume : " + (end_time-start_time) +  "ms");
		}
	}
	
	/**
	 * Replaces any stored record for the uid. It drops the uid from the maps and deletes existing
	 * rows, then inserts a fresh row and files the record under activeDownloads.
	 */
	public void save(DownloadInfo downloadInfo) {
		removeFromMaps(downloadInfo.uid);
		Context ctx = AppStoreWrapper.getInstance().getApplicationContext();
		DownloadDatabase db = new DownloadDatabase(ctx, "downloads");
		Cursor cursor = db.query(null, "uid=?", new String[] { String.valueOf(downloadInfo.uid) }, null);
		if (cursor != null && cursor.getCount() > 0) {
			db.delete2("uid=?", new String[] { String.valueOf(downloadInfo.uid) });
		}
		ContentValues values = new ContentValues();
		values.put("uid", downloadInfo.uid);
		values.put("app_id", downloadInfo.appId);
		values.put("name", downloadInfo.name);
		values.put("file_path", downloadInfo.filePath);
		values.put("download_url", downloadInfo.downloadUrl);
		values.put("download_size", Long.valueOf(downloadInfo.downloadSize));
		values.put("total_size", Long.valueOf(downloadInfo.totalSize));
		values.put("type", downloadInfo.type);
		values.put("download_status", Integer.valueOf(downloadInfo.downloadStatus));
		values.put("entity_tag", downloadInfo.entityTag);
		values.put("pkg", downloadInfo.pkg);
		values.put("icon_url", downloadInfo.iconUrl);
		try {
			// A null sdesc throws inside this try, so the column is left out and the row stores
			// NULL.
			byte[] encode = Base64.encode(downloadInfo.sdesc.getBytes(), Base64.DEFAULT);
			values.put("sdesc", new String(encode, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("download_times", downloadInfo.downloadTimes);
		values.put("vercode", Integer.valueOf(downloadInfo.vercode));
		values.put("bind_id", downloadInfo.bindId);
		values.put("source", downloadInfo.source);
		values.put("md5", downloadInfo.md5);
		values.put("banner_id", downloadInfo.bannerId);
		values.put("sub_action", downloadInfo.subAction);
		values.put("location2", downloadInfo.location2);
		// The row id is cast to int; a failed insert leaves id at -1.
		downloadInfo.id = ((int) db.insert2(values));
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		// The record goes into activeDownloads even if its status is 200.
		synchronized (this.activeDownloads) {
			this.activeDownloads.put(downloadInfo.uid, downloadInfo);
		}
		this.listener.onDownloadChanged(downloadInfo);
		LocalBroadcastManager.getInstance(AppStoreApplication.getInstance()).sendBroadcast(
				new Intent("com.hmdglobal.appstore.ACTION_DOWNLOADING_CHANGE"));
	}

	public int getActiveCount(){
		return activeDownloads.size();
	}
	/**
	 * Counts active entries whose status is exactly 1. The map is iterated without its lock, so
	 * any exception ends the loop and returns the count reached so far.
	 */
	public int countRunning() {
		int count = 0;
		try {
			Iterator<DownloadInfo> iterator = this.activeDownloads.values()
					.iterator();
			do {
				if (!iterator.hasNext())
					return count;
				if (iterator.next().downloadStatus != 1)
					continue;
				count++;
			} while (true);
		} catch (Exception e) {
			return count;
		}
	}

	/**
	 * For status 200 it moves the temporary file to filePath, records the status, and files the
	 * record under finishedDownloads. It hands apk downloads to AppManager. Status 3 is routed to
	 * cancel; the listener is told in every case.
	 */
	public void onDownloadFinished(DownloadInfo downloadInfo) {
		if (downloadInfo.downloadStatus == 200) {
			removeFromMaps(downloadInfo.uid);
			LocalBroadcastManager.getInstance(AppStoreApplication.getInstance()).sendBroadcast(
					new Intent("com.hmdglobal.appstore.ACTION_DOWNLOADING_CHANGE"));
			File tmp = new File(downloadInfo.tmpPath);
			File newPath = new File(downloadInfo.filePath);
			// The media scan runs only when the rename succeeds, but later steps run either way.
			if (tmp.renameTo(newPath)){
				AppStoreUtils.scanMediaFile(newPath.getAbsolutePath());
			}
			ContentValues values = new ContentValues();
			values.put("download_status", Integer.valueOf(downloadInfo.downloadStatus));
			DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance().getApplicationContext(),"downloads");
			db.update2(values, "uid=?", new String[] { String.valueOf(downloadInfo.uid) });
			db.close();
			synchronized (this.finishedDownloads) {
				this.finishedDownloads.put(downloadInfo.uid, downloadInfo);
			}
			if ("apk".equals(downloadInfo.type)) {
				// Strips the text after the last underscore, so uid "123_4" yields "123". uid must
				// contain an underscore for this substring to succeed.
				String uid = downloadInfo.uid.substring(0, downloadInfo.uid.lastIndexOf("_"));
				AppInfo appInfo2;
				// For source "UC" the app info is looked up by package; if none is found, a
				// minimal AppInfo is built from the download's own fields.
				if ("UC".equals(downloadInfo.source)) {
					appInfo2 = AppInfoManager.getInstance().getAppInfoInType(
							"WDJ_Search_Data", downloadInfo.pkg);
					if (appInfo2 == null) {
						appInfo2 = new AppInfo();
						appInfo2.id = ("WDJ_" + downloadInfo.pkg);
						appInfo2.pkg = downloadInfo.pkg;
						appInfo2.icon_url = downloadInfo.iconUrl;
						appInfo2.vercode = downloadInfo.vercode;
						appInfo2.source = downloadInfo.source;
					}
					AppManager.getInstance().onDownloadFinished(appInfo2,newPath);
				} else {
					appInfo2 = AppInfoManager.getInstance().getAppInfo(uid);
					AppManager.getInstance().onDownloadFinished(appInfo2,newPath);
				}
			}
		} else if (downloadInfo.downloadStatus == 3) {
			cancel(downloadInfo);
		}
		this.listener.onDownloadChanged(downloadInfo);
	}

	/**
	 * A null record is ignored. Only the temporary file is deleted, not the file at filePath, and
	 * then the row.
	 */
	public void cancel(DownloadInfo downloadInfo) {
		if (downloadInfo == null)
			return;
		removeFromMaps(downloadInfo.uid);
		LocalBroadcastManager.getInstance(AppStoreApplication.getInstance()).sendBroadcast(
				new Intent("com.hmdglobal.appstore.ACTION_DOWNLOADING_CHANGE"));
		FileUtils.deleteFile(downloadInfo.tmpPath);
		DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance().getApplicationContext(), "downloads");
		db.delete2("uid=?", new String[] { String.valueOf(downloadInfo.uid) });
		db.close();
		this.listener.onDownloadChanged(downloadInfo);
	}
	
	
	
	/** Drops the uid from all three maps, each under its own lock. */
	private void removeFromMaps(String uid) {
		synchronized (this.stoppedDownloads) {
			stoppedDownloads.remove(uid);
		}
		synchronized (this.activeDownloads) {
			activeDownloads.remove(uid);
		}
		synchronized (this.finishedDownloads) {
			finishedDownloads.remove(uid);
		}
	}

	/**
	 * Unlike cancel, this deletes no files and does not notify the listener; loadJobs uses it for
	 * discarded rows.
	 */
	public void removeByUid(String uid){
		removeFromMaps(uid);
		LocalBroadcastManager.getInstance(AppStoreApplication.getInstance()).sendBroadcast(
				new Intent("com.hmdglobal.appstore.ACTION_DOWNLOADING_CHANGE"));
		DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance().getApplicationContext(), "downloads");
		db.delete2("uid=?", new String[] { String.valueOf(uid) });
		db.close();
	}

	/**
	 * Rows whose status was reset to 0 at load leave the map here but stay in the table, because
	 * the delete matches status 200 only.
	 */
	public void clearFinished() {
		synchronized (this.finishedDownloads) {
			finishedDownloads.clear();
		}
		DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance().getApplicationContext(), "downloads");
		db.delete2("download_status='200'", null);
		db.close();
	}

	/**
	 * Reads the stored row, not the maps, and writes the result into downloadInfo. A missing row
	 * gives 0; with several rows for the uid, the first one wins.
	 */
	public int queryStatus(DownloadInfo downloadInfo) {
		Context ctx = AppStoreWrapper.getInstance().getApplicationContext();
		DownloadDatabase db = new DownloadDatabase(ctx, "downloads");
		Cursor cursor = db.query(null, "uid=?", new String[] { String.valueOf(downloadInfo.uid) }, null);
		if (cursor == null || cursor.getCount() == 0) {
			downloadInfo.downloadStatus = 0;
		} else {
			int downloadStatusIndex = cursor.getColumnIndexOrThrow("download_status");
			if (cursor.moveToNext())
				downloadInfo.downloadStatus = cursor.getInt(downloadStatusIndex);
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return downloadInfo.downloadStatus;
	}

	/**
	 * Returns a new list of active then finished entries; stopped entries are left out. Each map
	 * is locked only while it is copied.
	 */
	public ArrayList<DownloadInfo> getAll() {
		ArrayList<DownloadInfo> arrayList = new ArrayList<DownloadInfo>();
		synchronized (activeDownloads) {
			for (Map.Entry<String, DownloadInfo> entry : activeDownloads
					.entrySet()) {
				arrayList.add(entry.getValue());
			}
		}
		synchronized (finishedDownloads) {
			for (Map.Entry<String, DownloadInfo> entry : finishedDownloads
					.entrySet()) {
				arrayList.add(entry.getValue());
			}
		}
		return arrayList;
		
	}
	
	/**
	 * Relies on DownloadInfo's equals over a fresh copy of both maps.
	 */
	public boolean contains2(DownloadInfo downloadInfo){
		return getAll().contains(downloadInfo);
	}
	
	/**
	 * Returns null for a null or empty package. Otherwise it returns the first match, checking
	 * active entries before finished ones, in the maps' hash order.
	 */
	public DownloadInfo findByPackage(String pkg){
		if(TextUtils.isEmpty(pkg)) return null;
		ArrayList<DownloadInfo> all = getAll();
		int size = all.size();
		for(int i = 0 ;i < size ;i++){
			if(pkg.equals(all.get(i).pkg)){
				return all.get(i);
			}
		}
		return null;
	}

	/**
	 * Writes only the given size to the row; neither downloadInfo nor the maps change.
	 */
	public void updateTotalSize(DownloadInfo downloadInfo, long totalSize) {
		ContentValues values = new ContentValues();
		values.put("total_size", Long.valueOf(totalSize));
		DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance()
				.getApplicationContext(), "downloads");
		db.update2(values, "uid=?", new String[] { String.valueOf(downloadInfo.uid) });
		db.close();
	}

	public void updateDownloadSize(DownloadInfo downloadInfo, long dlSize) {
		ContentValues values = new ContentValues();
		values.put("download_size", Long.valueOf(dlSize));
		DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance()
				.getApplicationContext(), "downloads");
		db.update2(values, "uid=?", new String[] { String.valueOf(downloadInfo.uid) });
		db.close();
	}

	public void updateEntityTag(DownloadInfo downloadInfo, String tag) {
		ContentValues values = new ContentValues();
		values.put("entity_tag", tag);
		DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance()
				.getApplicationContext(), "downloads");
		db.update2(values, "uid=?", new String[] { String.valueOf(downloadInfo.uid) });
		db.close();
	}

	/**
	 * Persists the status already held in downloadInfo; callers set the field first.
	 */
	public void updateStatus(DownloadInfo downloadInfo) {
		ContentValues values = new ContentValues();
		values.put("download_status", Integer.valueOf(downloadInfo.downloadStatus));
		DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance()
				.getApplicationContext(), "downloads");
		db.update2(values, "uid=?", new String[] { String.valueOf(downloadInfo.uid) });
		db.close();
	}

	public void updateDownloadUrl(DownloadInfo downloadInfo) {
		ContentValues values = new ContentValues();
		values.put("download_url", downloadInfo.downloadUrl);
		DownloadDatabase db = new DownloadDatabase(AppStoreWrapper.getInstance()
				.getApplicationContext(), "downloads");
		db.update2(values, "uid=?", new String[] { String.valueOf(downloadInfo.uid) });
		db.close();
	}

	/**
	 * Copies values in the map's iteration order and takes no lock.
	 */
	public static  ArrayList<DownloadInfo> toList(HashMap<String,DownloadInfo> ary){
		ArrayList<DownloadInfo> arrayList = new ArrayList<DownloadInfo>();
		for (Map.Entry<String, DownloadInfo> entry : ary
				.entrySet()) {
			arrayList.add(entry.getValue());
		}
		return arrayList;
	}
}
