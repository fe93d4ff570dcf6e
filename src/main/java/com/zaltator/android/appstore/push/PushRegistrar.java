/*
 * Registers and unregisters the device with the push service over HTTP, with the work driven by
 * one background HandlerThread. Requests arrive as message codes on mHandler: 1 registers, 2, 3
 * and 5 unregister, and 6 calls resetState, which sends 1 again. The two callbacks chain follow-up
 * steps and retries. A successful register stores the time and a device summary in the
 * "push_service_record" preferences and schedules code 6 thirty minutes later. An unregister
 * success with 2 or 3 registers again, and with 5 clears the records; failures retry after a
 * random delay.
 */
package com.zaltator.android.appstore.push;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.push_system.lib.common.PushUtil;
import com.melrolia.push_system.lib.service.CommonConfig;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.http.ResponseHandler;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.manager.RequestManager2;
import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.model.DeviceInfo;
import com.zaltator.android.appstore.preferences.PreferencesCenter;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrar {
    private static final String TAG = "b";
    private static PushRegistrar sInstance;

    private HandlerThread mThread;
    private Handler mHandler;
    private RegisterCallback mRegisterCallback;
    private RegisterCallback mUnregisterCallback;

    private PushRegistrar() {
        // Building the singleton starts the worker thread, so the first getInstance call also
        // creates the handler every other method relies on.
        initHandlers();
        Log.d(TAG, CommonConfig.getDefaultPushServerAddr(AppStoreApplication.getInstance()));
    }

    /**
     * Lazy double-checked creation, so concurrent first callers share one instance and one thread.
     */
    public static PushRegistrar getInstance() {
        if (null == sInstance) {
            synchronized (PushRegistrar.class) {
                if (null == sInstance) {
                    sInstance = new PushRegistrar();
                }
            }
        }

        return sInstance;
    }

    /**
     * A JSONException yields null instead of a body. The version values repeat the receiver's
     * fixed version code and name.
     */
    private String generateRegisterParams(String deviceId) {
        Log.d(TAG, "generateRegisterParams deviceId=" + deviceId);
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("PushID", "PushActivity"); // constant string
            json.put("DeviceID", deviceId);
            json.put("PackageVersionName", "9.0000.39");
            json.put("PackageVersionCode", 9000039);
            json.put("PushSdkPackageName", "com.melrolia.push_system.lib");
            json.put("PushSdkVersionCode", 8001010);
            json.put("PushSdkVersionName", "8.0010.10");

            Log.d(TAG, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    private void registerDevice(final RegisterCallback callback, final int what) {
        String deviceId = PushUtil.getDeviceId(AppStoreApplication.getInstance());
        // With no device id, no request is made and no callback fires, so no retry is scheduled
        // from here.
        if (TextUtils.isEmpty(deviceId))
            return;

        // The id is stored before the request completes; onFailure clears it again, so a later
        // unregister finds one only after a registration that did not fail.
        saveDeviceId(deviceId);

        // The boolean is true here and false in unregisterDevice; the JSON body is the only other
        // difference between the two requests.
        RequestManager2.getInstance().request(ServerProtocol.getPushServiceUrl(true, generateRegisterParams(deviceId)), new ResponseHandler<String>() {
            @Override
            public void onSuccess(String msg) {
                super.onSuccess(msg);
                Log.d(PushRegistrar.TAG, "msg:" + msg);
                if (callback != null) {
                    callback.onSuccess(what);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(PushRegistrar.TAG, "onFailure,Throwable:" + t + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                super.onFailure(t, errorNo, strMsg);
                PushRegistrar.this.saveDeviceId("");
                if (callback != null) {
                    callback.onFailure(what);
                }
            }
        });
    }

    private String generateUnregisterParams(String deviceId) {
        Log.d(TAG, "generateUnregisterParams deviceId=" + deviceId);
        JSONObject json = new JSONObject();
        try {
            json.put("PushID", "PushActivity"); // constant string
            json.put("DeviceID", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    private void unregisterDevice(final RegisterCallback callback, final int what) {
        // Reads the stored id rather than asking PushUtil, so a device with no saved id is never
        // unregistered.
        String deviceId = loadDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        RequestManager2.getInstance().request(ServerProtocol.getPushServiceUrl(false, generateUnregisterParams(deviceId)), new ResponseHandler<String>() {
            @Override
            public void onSuccess(String msg) {
                super.onSuccess(msg);
                // The id is cleared only on success, so a failed unregister keeps it and the retry
                // can still send it.
                PushRegistrar.this.saveDeviceId("");
                Log.d(PushRegistrar.TAG, "msg:" + msg);
                if (callback != null) {
                    callback.onSuccess(what);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(PushRegistrar.TAG, "onFailure,Throwable:" + t + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                super.onFailure(t, errorNo, strMsg);
                if (callback != null) {
                    callback.onFailure(what);
                }
            }
        });
    }

    /**
     * 初始化HandlerThread以及Handler<br>
     */
    private void initHandlers() {
        mThread = new HandlerThread("push_service_register");
        mThread.start();
        // Bound to the worker thread's looper, so each message and posted retry runs on that one
        // thread in order.
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d(TAG, "handleMessage what=" + msg.what);
                // Drops every pending message and posted runnable before acting. For example, a 1
                // arriving cancels a waiting delayed 6 or a queued retry, so only the newest
                // request proceeds.
                removeCallbacksAndMessages(null);

                switch (msg.what) {
                    case 1:
                        registerDevice(mRegisterCallback, msg.what);
                        break;

                    case 2:
                    case 3:
                    case 5:
                        unregisterDevice(mUnregisterCallback, msg.what);
                        break;

                    case 6:
                        resetState();
                        break;

                    default:
                        break;
                }
            }
        };

        mRegisterCallback = new RegisterCallback() {
            @Override
            public void onSuccess(int what) {
                Log.d(TAG, "mRegisterCB success.update expired, property what=" + what);
                saveRegisterTime();
                saveProperties();
                // 1800000 ms is 30 minutes; code 6 runs resetState, which sends 1, so successful
                // registrations repeat every half hour.
                mHandler.sendEmptyMessageDelayed(6, 1800000L);
            }

            @Override
            public void onFailure(int what) {
                Log.d(TAG, "mRegisterCB failed what=" + what);
                int delay;
                // Codes 1 and 4 are re-sent as messages. Codes 2 and 3, which reach registration
                // through a finished unregister, post a runnable that calls registerDevice
                // directly with the same code so a further failure lands here again.
                switch (what) {
                    case 1:
                    case 4: {
                        // The delay is passed as milliseconds, so the retry comes after 300 to
                        // 3600 ms.
                        delay = getInstance().randomRegisterDelay();
                        mHandler.sendEmptyMessageDelayed(what, delay);
                    }
                    break;

                    case 2: {
                        delay = getInstance().randomUnregisterDelay();
                        mHandler.postDelayed(() -> registerDevice(mRegisterCallback, what), delay);
                    }
                    break;

                    case 3: {
                        delay = getInstance().randomRegisterDelay();
                        mHandler.postDelayed(() -> registerDevice(mRegisterCallback, what), delay);
                    }
                    break;

                    default:
                        break;
                }
            }
        };

        mUnregisterCallback = new RegisterCallback() {
            @Override
            public void onSuccess(int what) {
                Log.d(TAG, "mUnregisterCB success.update expired, property what=" + what);

                switch (what) {
                    case 5:
                        clearRecords();
                        break;

                    case 2:
                    case 3:
                        // Calls registerDevice directly instead of sending a message, so pending
                        // handler messages are left in place.
                        registerDevice(mRegisterCallback, what);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onFailure(int what) {
                Log.d(TAG, "mUnregisterCB failed what=" + what);
                // Only codes 2, 3 and 5 reach this callback. The same code is re-sent, so
                // handleMessage retries the unregister after the chosen delay.
                int msgWhat = what;
                int delay = 0;

                switch (msgWhat) {
                    case 5:
                        delay = getInstance().randomRegisterDelay();
                        break;

                    case 3:
                        delay = getInstance().randomRegisterDelay();
                        break;

                    case 2:
                        delay = getInstance().randomUnregisterDelay();
                        break;

                    default:
                        break;
                }

                mHandler.sendEmptyMessageDelayed(msgWhat, delay);
            }
        };
    }

    /**
     * 保存设备信息摘要<br>
     */
    private void saveProperties() {
        // Stores a summary of the device's identifying values so it can be removed later by
        // clearRecords.
        SharedPreferences prefs = PreferencesCenter.getInstance("push_service_record").getPreferences();
        DeviceInfo deviceInfo = AppStoreWrapper.getInstance().getDeviceInfo();
        String model = deviceInfo.getPhoneModel();
        String sn = deviceInfo.getSerialNumber();
        String imei = deviceInfo.getImei();
        int sdkInt = deviceInfo.getSdkVersion();
        String project = deviceInfo.getProject();
        // The values are joined with no separators. For example "M1", "S2", "I3", 28 and "P" give
        // "M1S2I328P9000039". apply writes to disk asynchronously.
        prefs.edit().putString("properties", model + sn + imei + sdkInt + project + "9000039").apply();
    }

    /**
     * 保存设备ID<br>
     *
     * @param deviceId 设备ID
     */
    private void saveDeviceId(String deviceId) {
        PreferencesCenter.getInstance("push_service_record").getPreferences().edit()
                .putString("device_id", deviceId).apply();
    }

    private String loadDeviceId() {
        // The "" default is what unregisterDevice treats as not registered.
        return PreferencesCenter.getInstance("push_service_record").getPreferences().getString("device_id", "");
    }

    /**
     * 清除所有注册过程中的记录<br>
     */
    private void clearRecords() {
        // Removes the three keys this class writes, leaving no registration state behind.
        PreferencesCenter.getInstance("push_service_record").getPreferences().edit()
                .remove("device_id")
                .remove("last_register_time")
                .remove("properties").apply();
    }

    /**
     * 保存注册时间<br>
     */
    private void saveRegisterTime() {
        SharedPreferences preferences = PreferencesCenter.getInstance("push_service_record").getPreferences();

        // The time comes from TimerManager rather than directly from the system clock.
        long val = TimerManager.getInstance().getCurrentTime();
        preferences.edit().putLong("last_register_time", val).apply();
    }

    /**
     * Registers the device again (at start-up, and 30 minutes after each registration).
     */
    public static void resetState() {
        // Sending 1 through handleMessage first clears all pending messages, so a waiting timer or
        // retry is replaced by an immediate registration.
        getInstance().mHandler.sendEmptyMessage(1);
    }

    /**
     * 随机产生延迟时间<br>
     *
     * @return 300的1~12倍
     */
    private int randomRegisterDelay() {
        // nextInt(12) returns 0 to 11, so a draw of 4 gives 5 * 300 = 1500.
        int nextInt = new Random().nextInt(12) + 1; // [1~12]
        return nextInt * 300;
    }

    /**
     * 随机产生延迟时间<br>
     *
     * @return 0~86399之间的随机数
     */
    private int randomUnregisterDelay() {
        // The bound is exclusive, and callers pass the result as milliseconds, so the delay is
        // under 86.4 seconds.
        int delay = 60 * 60 * 24;
        return new Random().nextInt(delay);
    }

    /**
     * The code is the handler message code that started the request, passed through so each
     * callback can choose its follow-up.
     */
    public interface RegisterCallback {
        void onSuccess(int code);

        void onFailure(int code);
    }
}
