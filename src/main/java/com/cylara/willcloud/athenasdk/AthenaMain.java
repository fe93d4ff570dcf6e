/*
 * Coordinates ad seat requests: each request gets a SeatState in a shared map, and the work is
 * queued as messages on one background HandlerThread. A request either reuses stored seat info or
 * pulls it from the server; on success the resources are downloaded or taken from the cache. The
 * RequestSender callbacks decide the next message. Each normal download also queues an update pull
 * three seconds later, which refreshes the stored info and downloads again only when the resource
 * URL is not cached. Seat info is saved to SeatStorage after each pull and on onDestroy, and
 * restored from there when a seat has none in memory.
 */
package com.cylara.willcloud.athenasdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evenwell.DataCollect.DataCollect;
import com.evenwell.DataCollect.DataConfig;
import com.evenwell.DataCollect.DataConst;
import com.cylara.willcloud.athenasdk.request.SeatRequester;
import com.cylara.willcloud.athenasdk.request.SeatRequester.RequestSender;
import com.cylara.willcloud.athenasdk.storage.cache.ResourceCache;
import com.cylara.willcloud.athenasdk.storage.secure.KeyStoreFallback;
import com.cylara.willcloud.athenasdk.storage.secure.SecureStore;
import com.cylara.willcloud.athenasdk.util.DeviceInfo;
import com.cylara.willcloud.athenasdk.util.Logger;
import com.cylara.willcloud.athenasdk.utils.SeatStorage;
import com.cylara.willcloud.athenasdk.util.StreamUtils;
import com.cylara.willcloud.athenasdk.module.AdInfo;
import com.cylara.willcloud.athenasdk.module.CommonConstants;
import com.cylara.willcloud.athenasdk.module.LoadListener;
import com.cylara.willcloud.athenasdk.module.SeatState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;

/**
 * 核心类
 * 负责协调各个模块
 */

public class AthenaMain {

    /**
     * Volatile so that the double-checked locking in getSDKManager never hands out a partly built
     * instance.
     */
    private static volatile AthenaMain instance = null;

    private Context appContext;

    /**
     * Runs every message and posted Runnable on the single "AthenaThread", so pulls, downloads and
     * device info refreshes run one after another, never in parallel.
     */
    private SeatHandler handler;
    private HandlerThread handlerThread;

    /**
     * Message codes; SeatHandler can use them as case labels because they are final ints with
     * constant initializers.
     */
    private final int pullWhat = 1;
    private final int downloadWhat = 2;
    private final int delayedDownloadWhat = 3;
    /**
     * Bundle keys. showThisTimeKey also carries the update flag: false means a normal load, true
     * means the background update run.
     */
    private final String seatIdKey = "AthenaSeatID";
    private final String showThisTimeKey = "ShowThisTime";
    private final String requestOptionKey = "RequestOption";
    private ResourceCache resourceCache;
    private static final Object lock = new Object();
    /**
     * Keyed by seat ID; a new request for the same ID replaces the earlier state, so callbacks
     * still in flight act on the newest one.
     */
    private HashMap<Integer, SeatState> seatStates;
    /**
     * -1 until setSpecificSplashID is called; this class only stores it and hands it back.
     */
    private int specificSplashId = -1;
    /**
     * Static and shared by all callers; it is filled only by forceSkipOnce and is not cleared in
     * this class.
     */
    private static HashMap<Integer, Boolean> skipOnceMap = new HashMap<>();
    /**
     * Defaults that hold until the first refreshDeviceInfo Runnable runs on the handler thread.
     */
    private String imei = "";
    private String mcc = "460";
    private String mnc = "-1";
    private String networkEnv = "5";

    /**
     * Only creates the singleton, which also starts the thread, registers the receiver and queues
     * the first device info refresh.
     */
    public static void init(Context context) {
        getSDKManager(context);
    }

    /**
     * Sets the same flag for every ID in the array; calling it again for an ID overwrites the
     * earlier value.
     */
    public static void forceSkipOnce(int[] adSeatId, boolean skip) {
        for (int id : adSeatId) {
            skipOnceMap.put(id, skip);
        }
    }

    /**
     * Returns false for IDs never passed to forceSkipOnce. Example: after forceSkipOnce({3, 5},
     * true), isSkipOnce(5) is true and isSkipOnce(7) is false.
     */
    public static boolean isSkipOnce(int adSeatId) {
        if (skipOnceMap.containsKey(adSeatId)) {
            return skipOnceMap.get(adSeatId);
        }
        return false;
    }

    public void setSpecificSplashID(int splashID) {
        specificSplashId = splashID;
    }

    public int getSpecificSplashId() {
        return specificSplashId;
    }

    /**
     * Registered with the application context in the constructor. On a configuration change it
     * queues a new read of IMEI, MCC, MNC and network type.
     */
    private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("ACTION_CONFIGURATION_CHANGED: reLoad mcc & mnc: Intent = " + intent.toString());
            refreshDeviceInfo();
        }
    };

    /**
     * Runs on the handler thread. Each case takes the seat ID from the Bundle and stops with a log
     * when the map has no state for it.
     */
    public class SeatHandler extends Handler {

        SeatHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int seatId;
            boolean showThisTime;
            SeatState curState;
            AdInfo adInfo;
            switch (msg.what) {
                // First step of a normal request: pulls seat info from the server. The result
                // comes back through pullListener.onPullSuccess or onPullFailure.
                case pullWhat:
                    seatId = msg.getData().getInt(seatIdKey);
                    int option = msg.getData().getInt(requestOptionKey);
                    showThisTime = msg.getData().getBoolean(showThisTimeKey);
                    curState = seatStates.get(seatId);
                    if (curState == null) {
                        Logger.error("Null State For Pulling Seat Info");
                        return;
                    }
                    SeatRequester.pullSeatInfo(appContext, curState, pullListener, showThisTime, option);
                    break;
                // Sent by scheduleDelayedDownload with the update flag set. That message has no
                // option, so getInt returns 0 here and the update pull is never request-only.
                case delayedDownloadWhat:
                    seatId = msg.getData().getInt(seatIdKey);
                    option = msg.getData().getInt(requestOptionKey);
                    showThisTime = msg.getData().getBoolean(showThisTimeKey);
                    curState = seatStates.get(seatId);
                    if (curState == null) {
                        Logger.error("Null State For Loading Res Files");
                        return;
                    }
                    SeatRequester.pullSeatInfo(appContext, curState, pullListener, showThisTime, option);
                    break;
                // Downloads or finds the resources. It is reached from dispatchSeatRequest for
                // reused info, from onPullSuccess after a normal pull, or from an update pull
                // whose resource URL is not cached.
                case downloadWhat:

                    seatId = msg.getData().getInt(seatIdKey);

                    curState = seatStates.get(seatId);
                    if (curState == null) {
                        Logger.error("Null State For Loading Res Files");
                        return;
                    }

                    // Update mode downloads at once, with no checks on the seat and no further
                    // update pull queued, so the chain of updates ends here.
                    boolean isUpdate = msg.getData().getBoolean(showThisTimeKey);
                    if (isUpdate) {
                        Logger.info("UPDATE: Start downloadFiles For seat " + seatId);
                        SeatRequester.downloadFiles(appContext, resourceCache, curState, pullListener, true);
                        return;
                    }

                    // Queued before the checks below, so the update pull three seconds later still
                    // runs when this load fails a check.
                    scheduleDelayedDownload(seatId);

                    adInfo = curState.getAdInfo();
                    // The checks run in this order: missing info, closed seat, data limit,
                    // frequency limit. The first that fails reports onLoadFailure with its own
                    // code and stops the load.
                    if (adInfo == null) {
                        curState.onLoadFailure(CommonConstants.REQUEST_ERR_NULL_RESPONSE, "582");
                        return;
                    }

                    if (!adInfo.isSeatOpen()) {
                        curState.onLoadFailure(CommonConstants.REQUEST_ERR_SEAT_SHUT_DOWN, "587");
                        return;
                    }

                    if (curState.isDataLimited()) {
                        curState.onLoadFailure(CommonConstants.ERR_LIMIT_POLICY_DATA, "613");
                        return;
                    }

                    if (curState.isFreqLimited()) {
                        curState.onLoadFailure(CommonConstants.ERR_LIMIT_POLICY_FREQ, "618");
                        return;
                    }

                    // A cached resource URL makes the seat ready at once; otherwise downloadFiles
                    // runs in normal mode, and onDownloadSuccess later reports readiness.
                    if (resourceCache.isCached(adInfo.getResourceUrl())) {
                        Logger.info("Cached Res Found.");
                        curState.onResourceReady();
                    } else {
                        SeatRequester.downloadFiles(appContext, resourceCache, curState, pullListener, false);
                    }
                    break;
            }
        }
    }

    boolean initialized = false;

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static AthenaMain getSDKManager(Context context) {

        if (instance == null) {
            synchronized (AthenaMain.class) {
                if (instance == null) {
                    instance = new AthenaMain(context);
                }
            }
        }
        return instance;
    }

    /**
     * The steps run in this order because refreshDeviceInfo posts to the handler, which must exist
     * first, and the receiver's callback also uses that handler.
     */
    public AthenaMain(Context context) {
        Logger.info("AthenaMain Instance Construct.");

        appContext = context.getApplicationContext();

        // The thread is started before getLooper is called, so a looper is there for the handler.
        handlerThread = new HandlerThread("AthenaThread");
        handlerThread.start();
        handler = new SeatHandler(handlerThread.getLooper());

        resourceCache = new ResourceCache(appContext);
        // get and put lock on the map itself; saveAllSeatInfo locks the same object, so entries
        // are not added through put while it iterates.
        seatStates = new HashMap<Integer, SeatState>() {
            @Override
            public synchronized SeatState get(Object key) {
                return super.get(key);
            }

            @Override
            public synchronized SeatState put(Integer key, SeatState value) {
                return super.put(key, value);
            }
        };
        initEncryption(appContext);

        // The DataCollect send strategy and debug flag are set only on devices that report this
        // system feature; sendDataCollectEvent checks the same feature on each call.
        boolean exist = appContext.getPackageManager().hasSystemFeature("com.evenwell.DataCollect");

        if (exist) {
            DataConfig.setSendStrategy(DataConst.SendStrategy.PERIOD, 12);
            DataConfig.setDebug(appContext, false);
        }

        refreshDeviceInfo();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        appContext.registerReceiver(configChangeReceiver, filter);

        initialized = true;
    }

    /**
     * 请求广告席位数据
     *
     * @param seatId        席位ID
     * @param loadListener  外部监听器
     * @param componentSize 所使用的容器的像素大小
     * @param flag          其他标志位，含 CommonConstants.OPTION_REQUEST_ONLY 时只请求Info不下载Resource
     */

    public void requestForAdSeat(int seatId, LoadListener loadListener, Point componentSize, int flag) {
        Logger.verbose("Request Seat: " + seatId + "  Version:1.0.4");
        // The state must be in the map before the watchdog, the event and the dispatch run,
        // because each of them looks the seat up by ID.
        SeatState state = new SeatState(appContext, seatId, loadListener, componentSize);
        seatStates.put(seatId, state);
        //Schedule Check Logic to handle case where SDK load resources for far too long.
        scheduleWatchTimeout(seatId);
        //发送广告请求事件
        sendDataCollectEvent(8131, 8104, seatId);

        // Each call to requestForAdSeat starts a new pull or reuse cycle, even when one is already
        // running for this seat.
        dispatchSeatRequest(seatId, flag);
    }

    /**
     * Returns a constant and does not use the context; it matches the version in the request log
     * line.
     */
    public static String getVerName(Context context) {
        return "1.0.4";
    }

    /**
     * Unknown keys give an empty string. The values are written on the handler thread by
     * refreshDeviceInfo.
     */
    public String getDeviceInfoValue(@NonNull String key) {
        switch (key) {
            case "imei":
                return imei;
            case "mcc":
                return mcc;
            case "mnc":
                return mnc;
            case "networkEnv":
                return networkEnv;
            default:
                return "";
        }
    }

    /**
     * Saves the info of every seat so that hasReusableResponse can restore it from SeatStorage
     * later.
     */
    public void onDestroy() {
        saveAllSeatInfo();
    }

    /**
     * Any exception from SecureStore setup is printed and dropped, so construction goes on without
     * it.
     */
    private void initEncryption(Context context) {
        try {
            SecureStore.init(context, new KeyStoreFallback());
            // Replaces the plain fallback passed to init with one that logs before it calls the
            // parent's invalidation handling.
            SecureStore.setKeyStoreFallback(new KeyStoreFallback() {
                @Override
                protected boolean onKeyInvalidated(Exception e, KeyStore keyStore, List<String> list, SharedPreferences sharedPreferences) {
                    Logger.error("Encryption key got invalidated, will try to start over.");
                    return super.onKeyInvalidated(e, keyStore, list, sharedPreferences);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The DeviceInfo reads run on the handler thread, not on the caller's thread, so the fields
     * keep their earlier values until the Runnable runs.
     */
    private void refreshDeviceInfo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                imei = DeviceInfo.getImei(appContext);
                mcc = DeviceInfo.getMcc(appContext);
                mnc = DeviceInfo.getMnc(appContext);
                networkEnv = String.valueOf(DeviceInfo.getNetworkType(appContext));
            }
        });

    }

    /**
     * Queues the background update pull for this seat three seconds after a normal download
     * message.
     */
    private void scheduleDelayedDownload(int seatId) {
        Message message = Message.obtain();
        message.what = delayedDownloadWhat;
        Bundle bundle = new Bundle();
        bundle.putInt(seatIdKey, seatId);
        bundle.putBoolean(showThisTimeKey, true);
        message.setData(bundle);
        handler.sendMessageDelayed(message, 3000);
    }

    /**
     * Request-only calls always pull, and the short-circuit means they never restore stored info.
     * Example: flag = OPTION_REQUEST_ONLY gives false without calling hasReusableResponse.
     */
    private boolean canReuseResponse(int seatId, int option) {
        return ((option & CommonConstants.OPTION_REQUEST_ONLY) == 0) && hasReusableResponse(seatId);
    }

    /**
     * Both branches put the update flag as false and pass the option on. Only the message code
     * differs: downloadWhat when stored info can be reused, pullWhat otherwise.
     */
    private void dispatchSeatRequest(int seatId, int option) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putInt(seatIdKey, seatId);
        if (canReuseResponse(seatId, option)) {
            Logger.info("Found Existed ResponseData");
            message.what = downloadWhat;
            bundle.putBoolean(showThisTimeKey, false);
            bundle.putInt(requestOptionKey, option);
        } else {
            Logger.info("Pull Seat Info From Server.");
            message.what = pullWhat;
            bundle.putBoolean(showThisTimeKey, false);
            bundle.putInt(requestOptionKey, option);
        }
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void scheduleWatchTimeout(final int seatId) {
        //Schedule Check Logic to handle case where SDK load resources for far too long.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper 1200 ms (200 * 6) later. It reads the state from the map at that
        // time, so a newer request for the same seat is the one checked.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SeatState curState = seatStates.get(seatId);

                if (curState == null) {
                    Logger.warn("WatchTimeOut: Null State!");
                    return;
                }

                if (curState.isShowing()) {
                    Logger.info("WatchTimeOut: Showing...");
                    return;
                }

                // onTimeOut is called only when the seat is not showing and its own TimeOutChecker
                // confirms the timeout; otherwise the check just logs.
                if (curState.getTimeOutChecker().isTimeOut()) {
                    Logger.warn("WatchTimeOut: Confirm TimeOut!");
                    curState.onTimeOut();
                } else {
                    Logger.warn("WatchTimeOut: Not Time Out?");
                }
            }
        }, 200 * 6);
    }

    /**
     * Clears the listener while holding the state's listenerLock, the lock that guards the
     * listener inside SeatState.
     */
    public void removeLoadListener(int seatId) {
        Logger.debug("Remove LoadListener of :" + seatId);
        SeatState curState = seatStates.get(seatId);
        if (curState == null) return;
        synchronized (curState.listenerLock) {
            curState.clearLoadListener();
        }
    }

    /**
     * Loads the stored JSON for the seat from SeatStorage only when the state has no info yet.
     */
    private boolean hasReusableResponse(int seatId) {
        SeatState state = seatStates.get(seatId);
        if (state == null) return false;
        if (state.getAdInfo() == null) {
            Logger.debug("Restore Info From SP.");
            restoreSeatInfo(seatId);
        }
        // The answer depends on what the state holds after the restore attempt, and the info must
        // exist and pass isValid.
        AdInfo info = state.getAdInfo();
        if (info == null || !info.isValid()) {
            Logger.debug("No Reusable Response Data.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 将所有席位的Info保存到SP
     */
    private void saveAllSeatInfo() {
        // Locking the map keeps the synchronized get and put out while the entries are walked.
        // Seats with no info are skipped and keep what was stored before.
        synchronized (seatStates) {
            for (HashMap.Entry<Integer, SeatState> entry : seatStates.entrySet()) {
                AdInfo info = entry.getValue().getAdInfo();
                if (info != null)
                    SeatStorage.put(appContext, String.valueOf(entry.getKey()), info.toJson());
            }
        }
    }

    /**
     * describeText is used only in the log. Nothing is written when the seat is unknown or has no
     * info.
     */
    public void saveSeatInfo(int seatId, String describeText) {
        Logger.debug("Save Seat Info To SP @: " + describeText);
        if (seatStates.get(seatId) != null) {
            AdInfo info = seatStates.get(seatId).getAdInfo();
            if (info != null)
                SeatStorage.put(appContext, String.valueOf(seatId), info.toJson());
        }
    }

    /**
     * Returns null when nothing is stored; the empty default from SeatStorage.get counts as
     * nothing stored.
     */
    private AdInfo restoreSeatInfo(int seatId) {

        String store = (String) SeatStorage.get(appContext, String.valueOf(seatId), "");

        if (!TextUtils.isEmpty(store)) {
            SeatState curState = seatStates.get(seatId);
           return curState.parseAdInfo(store);
        }

        return null;
    }

    /**
     * Keys 1 to 5 expect a Boolean and key 6 a Long, because of the casts and unboxing; any other
     * key is ignored.
     */
    public void setSeatProperty(int seatId, int key, Object valueObj) {

        switch (key) {
            case 1:
                seatStates.get(seatId).setDialogCanceled((boolean) valueObj);
                break;
            case 2:
                seatStates.get(seatId).setWeakInternet((boolean) valueObj);
                break;
            case 3:
                seatStates.get(seatId).setPlayComplete((boolean) valueObj);
                break;
            case 4:
                seatStates.get(seatId).setHalt((boolean) valueObj);
                break;
            case 5:
                seatStates.get(seatId).setDestroyed((boolean) valueObj);
                break;
            case 6:
                seatStates.get(seatId).setStartPlayTime((long) valueObj);
                break;
            default:
                break;
        }
    }


    /**
     * Called back by SeatRequester. It uses seatStates and the handler to move each seat to its
     * next step.
     */
    private RequestSender pullListener = new RequestSender() {
        @Override
        public void onPullSuccess(int seatId, InputStream rawData, boolean update, int option) {

            Logger.info("Pull Info Success, Update Flag: " + update);
            sendDataCollectEvent(8131, 8105, seatId);

            long start = System.currentTimeMillis();
            SeatState curState = seatStates.get(seatId);

            if (curState == null) {
                Logger.error("Null Seat State. Abort.");
                return;
            }
            // In normal mode, invalid or unparsable info reports a request failure. Valid info is
            // stored with its time, saved, and announced before any download.
            if (!update) {
                AdInfo response = parseResponse(seatId, rawData);
                if (response == null || !response.isValid()) {
                    curState.onRequestFailure(CommonConstants.REQUEST_ERR_NULL_RESPONSE, "433");
                } else {
                    curState.setAdInfo(response);
                    curState.setUpdateTime(System.currentTimeMillis());
                    saveSeatInfo(seatId, "Normal Mode: Request Success");
                    curState.onInfoLoaded();
                    //此值表明该席位只需要执行Info 的request
                    if ((option & CommonConstants.OPTION_REQUEST_ONLY) != 0) {
                        Logger.info("Pull Info Done. Will Not Download As Required.");
                        return;
                    }

                    Logger.info("Pull Info Done. Start Download...");
                    // Unless the request was request-only, it goes on to the download step in
                    // normal mode, which also queues the later update pull.
                    Message message = Message.obtain();
                    message.what = downloadWhat;
                    Bundle bundle = new Bundle();
                    bundle.putInt(seatIdKey, seatId);
                    bundle.putBoolean(showThisTimeKey, false);
                    message.setData(bundle);
                    handler.sendMessage(message);
                    Logger.debug("Info process time = " + (System.currentTimeMillis() - start));
                }
            } else {
                //Update Behavior.
                AdInfo response = parseResponse(seatId, rawData);
                // In update mode, info that fails to parse is dropped with no callback. isValid is
                // not checked here.
                if (response == null) return;
                // The cache is checked before the new info replaces the old. A resource URL that
                // is not yet cached triggers a download in update mode; a cached one ends the
                // update.
                boolean bigChange = !resourceCache.isCached(response.getResourceUrl());
                curState.setAdInfo(response);
                curState.setUpdateTime(System.currentTimeMillis());
                saveSeatInfo(seatId, "Update Mode: Request Success");
                if (bigChange) {
                    Logger.info("Update: Res Url Has Changed, Download...");
                    Message message = Message.obtain();
                    message.what = downloadWhat;
                    Bundle bundle = new Bundle();
                    bundle.putInt(seatIdKey, seatId);
                    bundle.putBoolean(showThisTimeKey, true);
                    message.setData(bundle);
                    handler.sendMessage(message);
                } else {
                    Logger.info("Update: Res Url Remain unChanged, finish.");
                }
            }
        }

        // In update mode the error text is handed to parseAdInfo and the seat is saved, with no
        // failure sent to the listener; in normal mode the listener gets onRequestFailure.
        @Override
        public void onPullFailure(int seatId, int errCode, String errInfo, boolean update) {
            SeatState curState = seatStates.get(seatId);
            if (curState == null) {
                Logger.error("Request ErrMsg: Null State");
                return;
            }
            String err = CommonConstants.ERROR_MESSAGES.get(errCode);
            if (update) {
                Logger.info("Update Seat:" + seatId + "Request ErrMsg: " + err);
                curState.parseAdInfo(errInfo);
                saveSeatInfo(seatId, "Update Mode, Request Fail");
            } else {
                curState.onRequestFailure(errCode, errInfo);
            }
        }

        @Override
        public void onDownloadSuccess(int seatId, String resourceUrl, InputStream rawData, boolean isUpdate) {
            Logger.info("Download Success.");
            // Update downloads only fill the cache; readiness is reported only for normal loads.
            if (isUpdate) return;
            SeatState curState = seatStates.get(seatId);
            AdInfo adInfo = curState.getAdInfo();
            if (adInfo == null) {
                Logger.error("Download Success: Null Info");
                return;
            }
            // onResourceReady fires only once the AdInfo reports that all of its resources are
            // downloaded.
            if (adInfo.isAllResDownloaded()) {
                curState.onResourceReady();
            }
        }

        @Override
        public void onDownloadFailure(int seatId, int errorCode, String errorInfo, boolean isUpdate) {
            SeatState curState = seatStates.get(seatId);
            if (curState == null) {
                Logger.error("Download Failure: Null State");
                return;
            }
            String err = CommonConstants.ERROR_MESSAGES.get(errorCode);
            // Failures in update mode are only logged, so a seat that already loaded is not marked
            // as failed.
            if (isUpdate) {
                Logger.info("Update Seat:" + seatId + " Download Failure: " + err);
            } else {
               curState.onLoadFailure(errorCode, errorInfo);
            }
        }
    };

    /**
     * Returns null when there is no stream or reading fails; otherwise the parsed info from the
     * seat's parseAdInfo.
     */
    private AdInfo parseResponse(int seatId, InputStream responseData) {
        if (responseData == null) {
            Logger.error("Parse Pulled Info Fail: Null inputStream");
            return null;
        }
        // Lines are joined with no separator. Example: the lines "{", "\"a\":1" and "}" become
        // {"a":1}.
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(responseData));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            Logger.warn("Parse Pulled Info Exception: " + e.getMessage());
            return null;
        } finally {
            // Both the reader and the source stream are closed, so callers must not use the stream
            // after this.
            StreamUtils.closeQuietly(br);
            StreamUtils.closeQuietly(responseData);
        }
        return seatStates.get(seatId).parseAdInfo(sb.toString());
    }

    public InputStream openResource(String url) {
        return resourceCache.getResourceStream(url);
    }

    final public AdInfo getSeatResponse(int seatId) {
        // Returns null for an unknown seat instead of throwing.
        return seatStates.get(seatId) != null ? seatStates.get(seatId).getAdInfo() : null;
    }

    public void sendDataCollectEvent(int category, int eventType, int seatId) {

        // The feature is looked up on each call. Without it the event is only logged at verbose
        // level.
        boolean exist = appContext.getPackageManager().hasSystemFeature("com.evenwell.DataCollect");

        if (exist) {
            int seat = seatId;
            com.cylara.willcloud.athenasdk.AppInfoCollection.EventInfo eventInfoBox =
                    new com.cylara.willcloud.athenasdk.AppInfoCollection.EventInfo(eventType, seat);
            // Expects the seat's state to be in the map. The info can be null, as it is for the
            // request event sent before the first pull.
            AdInfo adInfo = seatStates.get(seat).getAdInfo();
            eventInfoBox.setAdInfo(adInfo);

            Logger.info("Event: " + com.cylara.willcloud.athenasdk.AppInfoCollection.EventNames.getName(eventType) + " (" + eventType + ")  Detail:  " + eventInfoBox.getDetail());
            DataCollect.sendEvent(appContext, category, eventType, eventInfoBox.getData());
        } else {
            Logger.verbose("No System Feature DataCollect.");
        }
    }
}
