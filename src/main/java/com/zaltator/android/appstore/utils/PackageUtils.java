package com.zaltator.android.appstore.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreWrapper;

import java.security.MessageDigest;

/**
 * Signing certificate fingerprints of installed packages, this app and single signatures, as
 * colon-separated upper-case MD5 hex ("AB:CD:...").
 */
public class PackageUtils {

    public static class SignInfo {
        public String signMd5;
        public String signature;

        @Override
        public String toString() {
            return "SignInfo{" + signMd5 + "}";
        }
    }

    public static SignInfo getAppSignInfo(Context context) {
        return getPackageSignInfo(context, context.getPackageName());
    }

    public static SignInfo getPackageSignInfo(String pkg) {
        return getPackageSignInfo(AppStoreWrapper.getInstance().getApplicationContext(), pkg);
    }

    public static SignInfo getSignInfo(String pkg) {
        return getPackageSignInfo(pkg);
    }

    @SuppressWarnings("deprecation")
    private static SignInfo getPackageSignInfo(Context context, String pkg) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            return getSignatureInfo(info.signatures[0]);
        } catch (Exception e) {
            Log.e("PackageUtils", "getPackageSignInfo " + pkg, e);
            return null;
        }
    }

    public static SignInfo getSignatureInfo(Signature signature) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(signature.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b & 0xFF));
            }
            SignInfo info = new SignInfo();
            info.signMd5 = sb.toString();
            info.signature = info.signMd5;
            return info;
        } catch (Exception e) {
            Log.e("PackageUtils", "getSignatureInfo", e);
            return null;
        }
    }
}
