/*
 * Receives broadcasts and either handles them in place or forwards them to ProxyService. On boot
 * it enables exactly one of three account authenticator services, chosen from the SSO flag and
 * brand resources. Account-change and connectivity broadcasts are only logged. Every other intent
 * is retargeted at ProxyService with its action and extras intact. On API 26 and above it is
 * started as a foreground service, which relies on ProxyService calling startForeground in
 * onCreate on those same API levels.
 */
package com.melrolia.C2DMProxy;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.melrolia.C2DMProxy.Util.LogTool;

public class ProxyReceiver extends BroadcastReceiver {
    public static final String TAG = "ProxyReceiver";
    public static final String ACTION_PREFIX = "com.melrolia.C2DMProxy.intent";

    /**
     * ProxyService.onHandleIntent compares the incoming action against these strings to pick a
     * handler, so senders must use these exact values for an intent to be acted on.
     */
    public static final String ACTION_CREATE_ACCOUNT = "com.melrolia.AccountProxy.intent.CREATE_ACCOUNT";
    public static final String ACTION_VERIFY_ACCOUNT = "com.melrolia.AccountProxy.intent.VERIFY_ACCOUNT";
    public static final String ACTION_CHECK_ACCOUNT = "com.melrolia.AccountProxy.intent.CHECK_ACCOUNT";
    public static final String ACTION_VERIFY_EMAIL = "com.melrolia.AccountProxy.intent.VERIFY_EMAIL";
    public static final String ACTION_ACTIVATE_EMAIL = "com.melrolia.AccountProxy.intent.ACTIVATE_EMAIL";
    public static final String ACTION_SEND_VERIFICATION_SMS = "com.melrolia.AccountProxy.intent.SEND_VERIFICATION_SMS";
    public static final String ACTION_ACTIVATE_SMS = "com.melrolia.AccountProxy.intent.ACTIVATE_SMS";


    /**
     * Catches Throwable so that any failure while toggling components or starting the service is
     * logged instead of escaping the receiver.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            handleIntent(context, intent);
        } catch (Throwable e) {
            Log.e(TAG, "ProxyReceiver", e);
        }
    }

    private void handleIntent(Context context, Intent intent) {
        String className = ProxyService.class.getCanonicalName();

        // Makes the intent explicit for ProxyService while keeping its action and extras, so the
        // forwarded intent reaches that service and its action still selects a handler there.
        intent.setClassName(context, className);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LogTool.d(TAG, Intent.ACTION_BOOT_COMPLETED);
            ComponentName componentAuthenServiceRemov = null;
            ComponentName componentAuthenServiceCusNbc = null;
            ComponentName componentAuthenServiceCusS = null;

            // Exactly one of the three authenticator components ends up enabled. SSO takes
            // priority: with config_SSO_enable true, the Customized service is enabled whatever
            // the brand. Only when SSO is off does a BrandName equal to BrandName_NBC pick
            // Customized_S; any other brand gets the plain AccountAuthenticatorService.
            boolean enableSSO = context.getResources().getBoolean(R.bool.config_SSO_enable);
            int BrandName = context.getResources().getInteger(R.integer.BrandName);
            int BrandName_NBC = context.getResources().getInteger(R.integer.BrandName_NBC);
            LogTool.d(TAG, "enableSSO=" + enableSSO);

            componentAuthenServiceRemov = new ComponentName(context.getPackageName(),
                    "com.melrolia.C2DMProxy.c2dm.AccountAuthenticatorService");
            componentAuthenServiceCusNbc = new ComponentName(context.getPackageName(),
                    "com.melrolia.C2DMProxy.c2dm.AccountAuthenticatorServiceCustomized");
            componentAuthenServiceCusS = new ComponentName(context.getPackageName(),
                    "com.melrolia.C2DMProxy.c2dm.AccountAuthenticatorServiceCustomized_S");

            PackageManager packageManager = context.getPackageManager();

            if (enableSSO) {
                LogTool.d(TAG, "disable:AccountAuthenticatorService, enable:AccountAuthenticatorServiceCustomized");
                // DONT_KILL_APP keeps this process alive while its own components are toggled,
                // since the receiver is still running in it.
                packageManager.setComponentEnabledSetting(componentAuthenServiceRemov, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(componentAuthenServiceCusNbc, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(componentAuthenServiceCusS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } else if (BrandName == BrandName_NBC) {
                LogTool.d(TAG, "disable:AccountAuthenticatorService,AccountAuthenticatorServiceCustomized enable:AccountAuthenticatorServiceCustomized_S");
                packageManager.setComponentEnabledSetting(componentAuthenServiceRemov, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(componentAuthenServiceCusNbc, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(componentAuthenServiceCusS, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                LogTool.d(TAG, "disable:AccountAuthenticatorServiceCustomized, enable:AccountAuthenticatorService");
                packageManager.setComponentEnabledSetting(componentAuthenServiceRemov, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(componentAuthenServiceCusNbc, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(componentAuthenServiceCusS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            // Boot, account-change and connectivity broadcasts end here and are never forwarded to
            // ProxyService.
            return;
        } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
            LogTool.d(TAG, intent.getAction());
            return;
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            LogTool.d(TAG, intent.getAction());
            return;
        }

        // From API 26 a background start must go through startForegroundService, and the service
        // then has to call startForeground promptly. ProxyService.onCreate does this on the same
        // API levels.
        if (Build.VERSION.SDK_INT >= 26) {
            LogTool.d(TAG, "startForegroundService");
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
