package com.zaltator.android.appstore.download;

import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.utils.PathConstants;

import org.json.JSONObject;

import java.io.File;

/**
 * One download task, stored as a row of the "downloads" table by DownloadDbProvider. uid is
 * pkg_vercode. Status: 0 none, 1 running, 2 paused, 3 cancelled, 4 waiting, 200 finished, 301
 * stopped by a network error, 302 stopped by a broken file (md5), 303 waiting for the network.
 */
public class DownloadInfo {

    public int id;
    public String uid;
    public String appId;
    public String type;
    public String name;
    public String pkg;
    public int vercode;
    public String downloadUrl;
    public String filePath;
    public String tmpPath;
    public String iconUrl;
    public String md5;
    public String sdesc;
    public String source;
    public String bindId;
    public String bannerId;
    public String subAction;
    public String location2;
    public String entityTag;
    public String downloadTimes;
    public String downloads;
    public String tag;
    public String origin;
    public String idWithType;
    public Long size;
    public int downloadStatus;
    public int progress;
    public long totalSize;
    public long downloadSize;
    private AppInfo appInfo;

    /**
     * name is the app name without spaces plus "_" and the version code; the file is named after
     * it, as getDownloadFile names it.
     */
    public DownloadInfo(String type, String name, String pkg, String url) {
        this.type = type;
        this.name = name;
        this.pkg = pkg;
        this.downloadUrl = url;
        this.filePath = new File(PathConstants.DOWNLOAD_DIR, name + ".apk").getAbsolutePath();
        this.tmpPath = filePath + ".tmp";
    }

    public static File getDownloadFile(AppInfo appInfo) {
        return new File(PathConstants.DOWNLOAD_DIR, appInfo.name.replaceAll(" ", "") + "_" + appInfo.vercode + ".apk");
    }

    public static boolean isStopped(int status) {
        return status == 301 || status == 302;
    }

    public void setTotalSize(long total, boolean save) {
        totalSize = total;
        updateProgress();
        if (save) {
            DownloadManager.getInstance().dbProvider.updateTotalSize(this, total);
        }
    }

    public void setDownloadSize(long done, boolean save) {
        downloadSize = done;
        updateProgress();
        if (save) {
            DownloadManager.getInstance().dbProvider.updateDownloadSize(this, done);
        }
    }

    private void updateProgress() {
        progress = totalSize > 0 ? (int) (downloadSize * 100 / totalSize) : 0;
    }

    /**
     * The AppInfo set by the downloads screen, or one built from this row, so that a download
     * loaded from the table still shows after a restart.
     */
    public AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = new AppInfo();
            appInfo.id = appId;
            appInfo.pkg = pkg;
            appInfo.vercode = vercode;
            appInfo.name = name != null && name.lastIndexOf("_") > 0 ? name.substring(0, name.lastIndexOf("_")) : name;
            appInfo.icon_url = iconUrl;
            appInfo.file_url = downloadUrl;
            appInfo.md5 = md5;
            appInfo.sdesc = sdesc;
            appInfo.source = source;
            appInfo.bindId = bindId;
            appInfo.size = String.valueOf(totalSize);
        }
        return appInfo;
    }

    public void setAppInfo(AppInfo info) {
        appInfo = info;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("key", uid);
            json.put("pkg", pkg);
            json.put("name", name);
            json.put("status", downloadStatus);
            json.put("progress", progress);
            json.put("totalSize", totalSize);
            json.put("downloadSize", downloadSize);
            json.put("filePath", filePath);
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "DownloadInfo{" + uid + ", status=" + downloadStatus + ", " + downloadSize + "/" + totalSize + "}";
    }
}
