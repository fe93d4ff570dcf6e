package com.cylara.willcloud.athenasdk.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cylara.willcloud.athenasdk.util.Logger;
import com.cylara.willcloud.athenasdk.views.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A seat's ad as the seat server describes it, kept as JSON in SeatStorage.
 */
public class AdInfo {
    private int seatId;
    private int adId;
    private boolean seatOpen;
    private String typeName;
    private String resourceUrl;
    private int displayDuration;
    private boolean skippable;
    private String clickUrl;
    private int sizeMode;
    /** Least seconds between two shows of this seat; 0 for no limit. */
    private int interval;
    private boolean wifiOnly;
    private volatile boolean allResDownloaded;

    /** null when the text is no seat JSON. */
    public static AdInfo fromJson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject o = new JSONObject(json);
            AdInfo info = new AdInfo();
            info.seatId = o.optInt("seatId", -1);
            info.adId = o.optInt("adId");
            info.seatOpen = o.optBoolean("open");
            info.typeName = o.optString("type");
            info.resourceUrl = o.optString("resourceUrl");
            info.displayDuration = o.optInt("duration", 3);
            info.skippable = o.optBoolean("skippable", true);
            info.clickUrl = o.optString("clickUrl");
            info.sizeMode = o.optInt("sizeMode");
            info.interval = o.optInt("interval");
            info.wifiOnly = o.optBoolean("wifiOnly");
            return info;
        } catch (JSONException e) {
            Logger.warn("Not Seat Info: " + e.getMessage());
            return null;
        }
    }

    public String toJson() {
        try {
            return new JSONObject().put("seatId", seatId).put("adId", adId).put("open", seatOpen)
                    .put("type", typeName).put("resourceUrl", resourceUrl).put("duration", displayDuration)
                    .put("skippable", skippable).put("clickUrl", clickUrl).put("sizeMode", sizeMode)
                    .put("interval", interval).put("wifiOnly", wifiOnly).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /** The answer names a seat; a shut seat is valid too and fails later as shut. */
    public boolean isValid() {
        return seatId > 0 && (!seatOpen || !TextUtils.isEmpty(resourceUrl));
    }

    public boolean isSeatOpen() {
        return seatOpen;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public boolean isAllResDownloaded() {
        return allResDownloaded;
    }

    public void setAllResDownloaded(boolean downloaded) {
        allResDownloaded = downloaded;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getDisplayDuration() {
        return displayDuration;
    }

    public int getAdId() {
        return adId;
    }

    public AdSizeMode getSizeMode() {
        return new AdSizeMode(sizeMode);
    }

    public int getInterval() {
        return interval;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /** Opens the ad's page in WebViewActivity; null when the ad has no page. */
    public Intent createClickIntent(Context context) {
        if (TextUtils.isEmpty(clickUrl)) return null;
        Intent intent = new Intent(context, WebViewActivity.class).setData(Uri.parse(clickUrl));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
