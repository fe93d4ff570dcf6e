/*
 * Runs account requests forwarded by ProxyReceiver on the worker thread of an IntentService, one
 * intent at a time, and passes each to the DeviceRegistrar singleton. On API 26 and above,
 * onCreate first posts a foreground notification so that a start through startForegroundService is
 * honoured. onHandleIntent picks a handler from the intent action. Each handler unpacks extras
 * under the ACTION_FILTER_* keys and calls the matching DeviceRegistrar method, handing on the
 * SENDER PendingIntent. Some accepted actions do nothing here.
 */
package com.melrolia.C2DMProxy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.AddAccountActivity;

public class ProxyService extends IntentService {
    private static final String TAG = "ProxyService";
    /**
     * Despite the ACTION_FILTER prefix, these are extra keys read from the intent bundle, not
     * actions. The SMS handlers reuse some of them for other data: USER_ID carries the country
     * code, USER_PASSWORD the mobile number and IS_PHONENUMBER the new-account flag.
     */
    public static final String ACTION_FILTER_SENDER = "SENDER";
    public static final String ACTION_FILTER_USER_ID = "USER_ID";
    public static final String ACTION_FILTER_USER_PASSWORD = "USER_PASSWORD";
    public static final String ACTION_FILTER_ACTIVATION_CODE = "ACTIVATION_CODE";
    public static final String ACTION_FILTER_USER_PROFILE = "USER_PROFILE";
    public static final String ACTION_FILTER_IS_PHONENUMBER = "IS_PHONENUMBER";
    public static final String ACTION_FILTER_ACCESS_TASK_ID = "ACCESS_TASK_ID";
    public static final String ACTION_FILTER_REQUEST_SRC = "REQUEST_SRC";

    public ProxyService() {
        // The name passed to the superclass labels the worker thread that runs onHandleIntent.
        super("ProxyService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            LogTool.d("ProxyService", "onCreate start NotificationChannel");
            // Create the NotificationChannel
            CharSequence name = getResources().getString(R.string.notification_channel_name);
            // Despite its name, this variable holds the channel id. The builder below uses the
            // same id string, which attaches the notification to this channel.
            String description = getResources().getString(R.string.notification_channel_id);
            // IMPORTANCE_NONE keeps notifications on this channel from being shown or making
            // sound.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel mChannel = new NotificationChannel(description, name, importance);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
            Notification.Builder nb = new Notification.Builder(this,
                    getResources().getString(R.string.notification_channel_id))
                    .setSmallIcon(R.drawable.account_management_icon)
                    .setContentTitle(getResources().getString(R.string.brand_account))
                    .setContentText(getResources().getString(R.string.dialog_message_checking))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false);
            // This call must follow a startForegroundService call promptly, or the system reports
            // an error for the app; 9 is the id of this ongoing notification. Below API 26 the
            // service runs without a foreground notification.
            startForeground(9, nb.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Actions that match none of the branches below, along with the create-account and email
        // actions, return without doing any work.
        String strAction = intent.getAction();
        LogTool.d(TAG, "onHandleIntent - strAction: " + strAction);

        if (strAction.equals(ProxyReceiver.ACTION_CREATE_ACCOUNT)) {
            // not handled by this service
        }
        else if (strAction.equals(ProxyReceiver.ACTION_VERIFY_ACCOUNT)) {
            handleVerifyAccount(ProxyService.this, intent);
        }
        else if (strAction.equals(ProxyReceiver.ACTION_CHECK_ACCOUNT)) {
            handleCheckAccount(ProxyService.this, intent);
        }
        else if (strAction.equals(ProxyReceiver.ACTION_VERIFY_EMAIL)
                || strAction.equals(ProxyReceiver.ACTION_ACTIVATE_EMAIL)) {
            // not handled by this service
        }
        else if (strAction.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
            handleAccountChanged(ProxyService.this, intent);
        } else if (strAction.equals(ProxyReceiver.ACTION_SEND_VERIFICATION_SMS)) {
            handleSendVerificationSMS(ProxyService.this, intent);
        } else if (strAction.equals((ProxyReceiver.ACTION_ACTIVATE_SMS))) {
            handleActivateSMS(ProxyService.this, intent);
        }
    }

    /**
     * With no extras the request is dropped silently and the PendingIntent is never used. A
     * missing IS_PHONENUMBER reads as false and a missing USER_ID reads as null.
     */
    private void handleCheckAccount(Context context, Intent intent) {
        // Get parameters
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        PendingIntent pendingIntent = (PendingIntent) bundle.get(ProxyService.ACTION_FILTER_SENDER);
        String userId = bundle.getString(ACTION_FILTER_USER_ID);
        boolean isPhoneNumber = bundle.getBoolean(ACTION_FILTER_IS_PHONENUMBER);

        DeviceRegistrar.GetInstance(context).CheckAccount(userId, isPhoneNumber, pendingIntent);
    }

    private void handleVerifyAccount(Context context, Intent intent) {

        // Get parameters
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // Unpacks the same extras as handleCheckAccount plus the password, and passes all of them
        // straight to DeviceRegistrar.VerifyAccount.
        PendingIntent pendingIntent = (PendingIntent) bundle.get(ProxyService.ACTION_FILTER_SENDER);
        String userId = bundle.getString(ACTION_FILTER_USER_ID);
        String password = bundle.getString(ACTION_FILTER_USER_PASSWORD);
        boolean isPhoneNumber = bundle.getBoolean(ACTION_FILTER_IS_PHONENUMBER);

        DeviceRegistrar.GetInstance(context).VerifyAccount(userId, password, isPhoneNumber, pendingIntent);

    }

    /**
     * Needs no extras. It reads the current accounts of this app's account type, as resolved by
     * AddAccountActivity.getAccountType, and hands the whole array, possibly empty, to
     * DeviceRegistrar.onAccountsUpdated.
     */
    private void handleAccountChanged(Context context, Intent intent) {
        // update C2DM registration
        AccountManager mAccountManager = AccountManager.get(context);

        Account[] accounts = mAccountManager.getAccountsByType(AddAccountActivity.getAccountType(context));

        DeviceRegistrar.GetInstance(context).onAccountsUpdated(accounts);
    }

    private void handleSendVerificationSMS(Context context, Intent intent) {

        // Get parameters
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        PendingIntent pendingIntent = (PendingIntent) bundle.get(ProxyService.ACTION_FILTER_SENDER);
        // Here the USER_ID and USER_PASSWORD keys hold the country code and mobile number, and
        // IS_PHONENUMBER means a new account, so senders must pack the extras this way.
        String countryCode = bundle.getString(ACTION_FILTER_USER_ID);
        String mobileNo = bundle.getString(ACTION_FILTER_USER_PASSWORD);
        boolean newAccount = bundle.getBoolean(ACTION_FILTER_IS_PHONENUMBER);

        DeviceRegistrar.GetInstance(context).SendVerificationSMS(countryCode, mobileNo, newAccount, pendingIntent);

    }

    private void handleActivateSMS(Context context, Intent intent) {

        // Get parameters
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // Reads the same keys as handleSendVerificationSMS plus the activation code and request
        // source. It also passes this service as the Context argument of
        // DeviceRegistrar.ActiveAccountSMS.
        PendingIntent pendingIntent = (PendingIntent) bundle.get(ProxyService.ACTION_FILTER_SENDER);
        String countryCode = bundle.getString(ACTION_FILTER_USER_ID);
        String mobileNo = bundle.getString(ACTION_FILTER_USER_PASSWORD);
        String code = bundle.getString(ACTION_FILTER_ACTIVATION_CODE);
        boolean newAccount = bundle.getBoolean(ACTION_FILTER_IS_PHONENUMBER);
        Bundle profile = bundle.getBundle(ACTION_FILTER_USER_PROFILE);
        String requestSrc = bundle.getString(ACTION_FILTER_REQUEST_SRC);

        DeviceRegistrar.GetInstance(context).ActiveAccountSMS(context, countryCode, mobileNo, code, newAccount, null, pendingIntent, requestSrc);

    }
}
