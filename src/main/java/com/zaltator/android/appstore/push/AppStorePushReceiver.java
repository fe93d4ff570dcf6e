/*
 * Serves as the app's push-message service by extending the push library's receive service,
 * logging each lifecycle callback and passing it on to the superclass. Its overridden getters
 * supply the values the library asks for: a bundle of version and project reported to the push
 * server, the default small and large notification icons, and the access id, access key and secret
 * key. newPushMessage checks each incoming bundle's pType and claims only "command" messages; it
 * returns false for every other type.
 */
package com.zaltator.android.appstore.push;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melrolia.push_system.lib.app.FihPushReceiveService;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.AppStoreWrapper;

public class AppStorePushReceiver extends FihPushReceiveService {
    private static final String TAG = AppStorePushReceiver.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand() : intent = " + intent + ", flags = 0x" + Integer.toHexString(flags));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy()");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Log.e(TAG, "onBind : intent = " + intent);
        return super.onBind(intent);
    }

    @Override
    public Bundle getPushInfos() {
        // version and project reported to the push server
        getApplicationInfo();
        // The version code and name are fixed literals, the same 9000039 and "9.0000.39" that
        // PushRegistrar sends when it registers the device.
        int versionCode = 9000039;
        String versionName = "9.0000.39";
        // The project comes from the shared device info, so every push info bundle reports the
        // same project that PushRegistrar folds into its saved properties.
        String project = AppStoreWrapper.getInstance().getDeviceInfo().getProject();
        Bundle b = new Bundle();
        // The version code goes into the bundle as a String, so all three entries are string-typed
        // for the reader.
        b.putString("VersionCode", String.valueOf(versionCode));
        b.putString("Version", String.valueOf(versionName));
        b.putString("Project", project);
        Log.e(TAG, "getPushInfos():" + b);
        return b;
    }

    @Override
    public boolean newPushMessage(Bundle b) {
        String type = b.getString("pType");
        Log.v(TAG, "Get new push message:" + b + ", type = " + type);

        // The literal is the receiver of equals, so a bundle without pType yields null here, fails
        // the test and falls through to return false.
        if ("command".equals(type)) { // command type, handle by myself
            try {
                // The fields are only read and logged; nothing here shows a notification or opens
                // anything for a command message.
                String packageName = b.getString("package");
                String title = b.getString("title");
                String content = b.getString("content");
                String openType = b.getString("openType");
                String openUrl = b.getString("openUrl");
                String customParameters = b.getString("customParameters");
                String remind = b.getString("remindMode");
                String voiceType = b.getString("voiceType");
                String voiceUrl = b.getString("voiceUrl");
                String customIcon = b.getString("customIcon");
                String statusIcon = b.getString("statusIcon");
                String noticeIconType = b.getString("noticIconType");
                String noticeIconUrl = b.getString("noticeIconUrl");
                String showTime = b.getString("showTime");
                Log.e(TAG, "packageName : " + packageName + ", title : " + title + ", content : " + content + ", openType : " + openType + ", openUrl = " + openUrl
                        + ", noticeIconType : " + noticeIconType + ", noticeIconUrl = " + noticeIconUrl + ", showTime : " + showTime);
            } catch (Exception e) {
                // A failure while reading or logging is logged with the tag as its message and
                // does not change the result.
                Log.e(TAG, TAG, e);
            }
            // get message, actions by myself;
            Log.e(getClass().getSimpleName(), "I handle this message");
            // Command messages are reported as handled even when the try block above threw.
            return true;
        }

        return false;
    }

    @Override
    public int getDefaultNotificationSmallIcon() {
        Log.e(TAG, "getDefaultNotificationSmallIcon()");
        // Returns a drawable resource id, not a decoded image.
        return R.drawable.as_ic_launcher_small;
    }

    @Override
    public Bitmap getDefaultNotificationBigIcon() {
        Log.e(TAG, "getDefaultNotificationBigIcon()");
        // Decodes the launcher drawable again on each call, so each caller gets a new Bitmap.
        return BitmapFactory.decodeResource(getResources(), R.drawable.as_ic_launcher);
    }

    @Override
    public String getAccessId() {
        Log.e(TAG, "getAccessId");
        // The access id, access key and secret key getters each return a fixed string literal and
        // log the call.
        return "YOUR_ACCESS_ID";
    }

    @Override
    public String getAccessKey() {
        Log.e(TAG, "getAccessKey");
        return "YOUR_ACCESS_KEY";
    }

    @Override
    public String getSecretKey() {
        Log.e(TAG, "getSecretKey");
        return "YOUR_SECRET_KEY";
    }
}
