package com.cylara.willcloud.athenasdk.request;

import android.content.Context;
import android.graphics.Point;

import com.cylara.willcloud.athenasdk.AthenaMain;
import com.cylara.willcloud.athenasdk.R;
import com.cylara.willcloud.athenasdk.module.AdInfo;
import com.cylara.willcloud.athenasdk.module.CommonConstants;
import com.cylara.willcloud.athenasdk.module.SeatState;
import com.cylara.willcloud.athenasdk.storage.cache.ResourceCache;
import com.cylara.willcloud.athenasdk.util.Logger;
import com.cylara.willcloud.athenasdk.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the ad-seat server, whose address is the string resource athena_seat_server:
 * GET {server}/seat?id=... answers the seat's ad info as JSON, and the ad's resource URL is
 * downloaded into the ResourceCache. Runs on the calling thread and answers through RequestSender.
 */
public class SeatRequester {
    private static final int TIMEOUT_MS = 5000;

    public interface RequestSender {
        void onPullSuccess(int seatId, InputStream rawData, boolean update, int option);

        void onPullFailure(int seatId, int errCode, String errInfo, boolean update);

        void onDownloadSuccess(int seatId, String resourceUrl, InputStream rawData, boolean isUpdate);

        void onDownloadFailure(int seatId, int errorCode, String errorInfo, boolean isUpdate);
    }

    public static void pullSeatInfo(Context context, SeatState state, RequestSender sender, boolean showThisTime, int option) {
        int seatId = state.getSeatId();
        AthenaMain main = AthenaMain.getSDKManager(context);
        Point size = state.getComponentSize();
        String url = context.getString(R.string.athena_seat_server) + "/seat?id=" + seatId
                + "&imei=" + enc(main.getDeviceInfoValue("imei")) + "&mcc=" + enc(main.getDeviceInfoValue("mcc"))
                + "&mnc=" + enc(main.getDeviceInfoValue("mnc")) + "&net=" + enc(main.getDeviceInfoValue("networkEnv"))
                + (size == null ? "" : "&w=" + size.x + "&h=" + size.y) + "&ver=" + AthenaMain.getVerName(context);
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                sender.onPullSuccess(seatId, conn.getInputStream(), showThisTime, option);
                return;
            }
            String body = readError(conn);
            Logger.warn("Pull Seat " + seatId + " Refused: HTTP " + code + " " + body);
            int err = code == HttpURLConnection.HTTP_NOT_FOUND
                    ? CommonConstants.REQUEST_ERR_AD_PARAMS_NOT_MATCHED : CommonConstants.REQUEST_ERR_NULL_RESPONSE;
            sender.onPullFailure(seatId, err, body, showThisTime);
        } catch (IOException e) {
            Logger.warn("Pull Seat " + seatId + " Failed: " + e);
            sender.onPullFailure(seatId, CommonConstants.REQUEST_ERR_CONNECT_EXCEPTION, String.valueOf(e.getMessage()), showThisTime);
        }
    }

    public static void downloadFiles(Context context, ResourceCache cache, SeatState state, RequestSender sender, boolean isUpdate) {
        int seatId = state.getSeatId();
        AdInfo info = state.getAdInfo();
        if (info == null) {
            sender.onDownloadFailure(seatId, CommonConstants.REQUEST_ERR_NULL_RESPONSE, "No Seat Info", isUpdate);
            return;
        }
        String url = info.getResourceUrl();
        try {
            HttpURLConnection conn = open(url);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sender.onDownloadFailure(seatId, CommonConstants.REQUEST_ERR_DOWNLOAD_EXCEPTION, "HTTP " + code + " " + readError(conn), isUpdate);
                return;
            }
            InputStream in = conn.getInputStream();
            boolean stored = cache.put(url, in);
            StreamUtils.closeQuietly(in);
            if (!stored) {
                sender.onDownloadFailure(seatId, CommonConstants.REQUEST_ERR_STORAGE_INVALID, "Cache Write Failed", isUpdate);
                return;
            }
            info.setAllResDownloaded(true);
            InputStream cached = cache.getResourceStream(url);
            sender.onDownloadSuccess(seatId, url, cached, isUpdate);
            StreamUtils.closeQuietly(cached);
        } catch (IOException e) {
            Logger.warn("Download " + url + " Failed: " + e);
            sender.onDownloadFailure(seatId, CommonConstants.REQUEST_ERR_DOWNLOAD_EXCEPTION, String.valueOf(e.getMessage()), isUpdate);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static String readError(HttpURLConnection conn) {
        InputStream err = conn.getErrorStream();
        if (err == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(err, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            StreamUtils.closeQuietly(err);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
