package com.cylara.willcloud.athenasdk.AppInfoCollection;

import com.cylara.willcloud.athenasdk.module.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One DataCollect event of a seat, with the ad it concerns when there is one.
 */
public class EventInfo {
    private final int eventType;
    private final int seatId;
    private AdInfo adInfo;

    public EventInfo(int eventType, int seatId) {
        this.eventType = eventType;
        this.seatId = seatId;
    }

    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public String getDetail() {
        return "seat=" + seatId + (adInfo == null ? "" : ", ad=" + adInfo.getAdId() + ", res=" + adInfo.getResourceUrl());
    }

    /** The event's payload for DataCollect.sendEvent. */
    public String getData() {
        try {
            JSONObject o = new JSONObject().put("event", eventType).put("seatId", seatId);
            if (adInfo != null) o.put("adId", adInfo.getAdId()).put("resourceUrl", adInfo.getResourceUrl());
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
