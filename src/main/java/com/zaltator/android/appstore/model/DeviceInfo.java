/*
 * Collects device, SIM, network, screen and build facts and packs them into a JSON string through
 * buildInfoJson, which calls the getters one after another. Most getters cache their result in
 * static fields, so a value found once is shared by every instance for the life of the process.
 * Getters that test with isEmpty look the value up again while it stays empty. The IMEI is also
 * stored in app preferences under CACHE_IMEI, and the constructor reloads it.
 */
package com.zaltator.android.appstore.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

public class DeviceInfo {
    private Context context = null;
    private static String imei;
    /**
     * Last IMEI known from preferences. It is reloaded each time a DeviceInfo is constructed and
     * written back whenever getImei finds a different value.
     */
    private static String cachedImei = null;

    private static String imsi;

    private static String phoneModel;
    private static String serialNumber;
    private static String brand;
    private static String androidId;

    private static String channel;
    private static String ipAddress;
    private static String networkType;
    private static String networkOperator;
    private static String screenDensityName;
    private static String project;

    /**
     * Builds the JSON in a fixed key order. If any getter or put throws, the remaining keys are
     * skipped and the keys added so far are still returned, because toString runs after the catch.
     * PkgName and AnVerCode are literal values.
     */
    public String buildInfoJson(boolean addEmptyAccount) {
        JSONObject json = new JSONObject();
        try {
            json.put("IMEI", getImei());
            json.put("IMSI", getImsi());

            json.put("PSN", getSerialNumber());
            json.put("Chnl", getChannel());

            json.put("AnVer", getSdkVersion());
            json.put("AnVerName", getOsVersion());
            json.put("PhModel", getPhoneModel());
            json.put("AnID", getAndroidId());
            String net;
            // Wi-Fi is decided by NetworkMonitor first, because getNetworkTypeName only looks at
            // the telephony network type.
            if (NetworkMonitor.getInstance().isWifiConnected()) {
                net = "Wifi";
            } else {
                net = getNetworkTypeName();
            }
            json.put("Net", net);
            json.put("NetOp", getOperatorName());
            json.put("Brand", getBrand());
            json.put("SW", getScreenWidth());
            json.put("SH", getScreenHeight());
            String language = AppStoreApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
            json.put("Lan", language);
            json.put("Root", isRooted());

            json.put("PkgName", "com.example.appstore.lite");
            json.put("AnVerCode", 9000039);
            json.put("SDen", getScreenDensityName());
            json.put("Prj", getProject());

            String account = CloudAccountManager.getInstance().getAccount();
            // With addEmptyAccount true, AccId is always present and is "" when there is no
            // account. With false, the key is left out in that case; getInfoJson uses this second
            // form.
            if (addEmptyAccount) {
                json.put("AccId", account == null ? "" : account);
            } else if (account != null) {
                json.put("AccId", CloudAccountManager.getInstance().getAccount());
            }

            Log.v("DeviceInfo", "DeviceInfo : " + json);
        } catch (Exception e) {
            Log.e("DeviceInfo", "DeviceInfo", e);
        }

        return json.toString();
    }

    public String getInfoJson() {
        return buildInfoJson(false);
    }

    private LocationListener locationListener;

    private Location location;
    private TelephonyManager telephonyManager = null;
    private int locationStatus = 0;


    /**
     * The static cachedImei is overwritten here from preferences and becomes "" when nothing was
     * stored.
     */
    public DeviceInfo(Context context) {
        this.context = context;
        this.telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        cachedImei = PreferencesCenter.getInstance().getPreferences().getString("CACHE_IMEI", "");
    }

    /**
     * realPackageName holds the same literal it is compared with, so the first branch runs and the
     * channel becomes "Northwind", cached statically.
     */
    public String getChannel() {
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }

        String realPackageName = "com.example.appstore.lite";
        if ("com.example.appstore.lite".equals(realPackageName)) {
            channel = "Northwind";
        }  else if ("com.example.appstore.lite".equals("com.example.partner.appstore")) {
            channel = "Worldwide";
        } else {
            channel = "Common";
        }

        return channel;
    }

    /**
     * Joins product, product number, version and a sign part with underscores. Example: product
     * "alpha", no ro.product.model.num and incremental "K5_10_2" give "K5" and "102". An fver of
     * "img-1.0-s7.bin" gives sign "s7", so the result is "alpha_K5_102_s7".
     */
    public String getProject() {
        if (!TextUtils.isEmpty(project)) {
            return project;
        }

        String incremental = SystemProperties.get("ro.build.version.incremental", "");
        String product = SystemProperties.get("ro.build.product", "Unknown");
        String productNumber = SystemProperties.get("ro.product.model.num", "Unknown");

        // When the product number property is absent, the first underscore-separated piece of the
        // incremental build string is used instead.
        if (productNumber.equals("Unknown") && !TextUtils.isEmpty(incremental)) {
            String[] args = incremental.split("_");
            if (args.length > 0) {
                productNumber = args[0];
            }
        }

        String version = "Unknown";
        try {
            if (!TextUtils.isEmpty(incremental)) {
                String[] args = incremental.split("_");
                // At least three pieces are needed. The second and third are concatenated, so
                // "K5_10_2" yields "102".
                if (args.length > 2) {
                    version = args[1] + args[2];
                }
            }
        } catch (Exception e) {
            Log.e("DeviceInfo", "DeviceInfo", e);
            version = "Unknown";
        }

        // Falls back to the software version property and drops one leading v or V, so "V3.1"
        // becomes "3.1".
        if (version.equals("Unknown")) {
            version = SystemProperties.get("ro.build.software.version", "Unknown");

            if (version.startsWith("v") || version.startsWith("V")) {
                version = version.substring(1);
            }
        }

        version = version.replace("_", "");

        String sign = "Unknown";
        try {
            String fver = SystemProperties.get("persist.sys.current.fver", "");
            if (!TextUtils.isEmpty(fver) && fver.contains(".") && fver.contains("-")) {
                // Takes the text between the last hyphen and the last dot. If the last dot comes
                // before the last hyphen, substring throws and the catch keeps "Unknown".
                sign = fver.substring(fver.lastIndexOf("-") + 1, fver.lastIndexOf("."));
            }
        } catch (Exception e) {
            Log.e("DeviceInfo", "DeviceInfo", e);
            sign = "Unknown";
        }

        String info = product + "_" + productNumber + "_"
                + version + "_" + sign;

        // Each "Unknown" piece is removed but its underscores stay, so a device with nothing known
        // yields "___". That result is non-empty and is cached like any other.
        info = info.replace("Unknown", "");

        project = info;

        return project;
    }

    /**
     * Returns the shorter display side, and getScreenHeight returns the longer, so neither changes
     * with rotation. A 2340x1080 landscape display gives width 1080 and height 2340.
     */
    public int getScreenWidth() {
        DisplayMetrics metrics = AppStoreApplication.getInstance().getResources().getDisplayMetrics();

        int width;
        if (metrics.widthPixels > metrics.heightPixels) {
            width = metrics.heightPixels;
        } else {
            width = metrics.widthPixels;
        }

        return width;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = AppStoreApplication.getInstance().getResources().getDisplayMetrics();

        int height;
        if (metrics.widthPixels > metrics.heightPixels) {
            height = metrics.widthPixels;
        } else {
            height = metrics.heightPixels;
        }

        return height;
    }


    /**
     * Density reads through this instance's context, while the screen size getters use the
     * application.
     */
    public float getDensity() {
        return this.context.getResources().getDisplayMetrics().density;
    }

    public int getDensityDpi() {
        return this.context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int getOrientation() {
        Configuration config = AppStoreApplication.getInstance().getResources().getConfiguration();
        return config.orientation;
    }

    /**
     * Buckets densityDpi by the DisplayMetrics thresholds: above 480 is xxxhdpi, 321-480 xxhdpi,
     * 241-320 xhdpi, 161-240 hdpi, 121-160 mhdpi, and up to 120 ldpi. For example, 440 dpi gives
     * "xxhdpi"; the name is cached for the process.
     */
    public String getScreenDensityName() {
        if (!TextUtils.isEmpty(screenDensityName)) {
            return screenDensityName;
        }

        int densityDpi = getDensityDpi();

        if (densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
            screenDensityName = "xxxhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH && densityDpi > DisplayMetrics.DENSITY_XHIGH) {
            screenDensityName = "xxhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH && densityDpi > DisplayMetrics.DENSITY_HIGH) {
            screenDensityName = "xhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH && densityDpi > DisplayMetrics.DENSITY_DEFAULT) {
            screenDensityName = "hdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_DEFAULT && densityDpi > DisplayMetrics.DENSITY_LOW) {
            screenDensityName = "mhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            screenDensityName = "ldpi";
        } else {
            screenDensityName = "xxhdpi";
        }

        return screenDensityName;
    }

    /**
     * Resolves the IMEI in stages: first the telephony device id, then the value stored in
     * preferences, then a generated one. A real id that differs from the stored value overwrites
     * CACHE_IMEI. Any throw from getDeviceId, such as one for a missing permission, counts as an
     * empty id.
     */
    public String getImei() {
        if (!TextUtils.isEmpty(imei))
            return imei;
        try {
            String id = telephonyManager.getDeviceId();
            imei = (id == null ? "" : id);
        } catch (Throwable t) {
            Log.e("DeviceInfo", "DeviceInfo", t);
            imei = "";
        }

        if (TextUtils.isEmpty(imei)) {
            if (!TextUtils.isEmpty(cachedImei)) {
                imei = cachedImei;
            }
        } else {
            if (!imei.equals(cachedImei)) {
                cachedImei = imei;
                PreferencesCenter.getInstance().getPreferences().edit().putString("CACHE_IMEI", imei).apply();
            }
        }

        // Reached only when neither source gave a value, and the generated id is stored so later
        // runs reuse it. If generation returns "" for lack of permission, "" is stored and the
        // next call tries again.
        if (TextUtils.isEmpty(imei)) {
            imei = generatePseudoImei();
            cachedImei = imei;
            PreferencesCenter.getInstance().getPreferences().edit().putString("CACHE_IMEI", cachedImei).apply();
        }

        return imei;
    }

    /**
     * Hashes the build fingerprint plus the current time in milliseconds with AppStoreUtils.md5
     * and lower-cases the result, so two calls give different values. The storage done in getImei
     * is what keeps the id stable.
     */
    private String generatePseudoImei() {
        int checkPermission = ContextCompat.checkSelfPermission(AppStoreApplication.getInstance(),
                Manifest.permission.READ_PHONE_STATE);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String device = Build.FINGERPRINT;
        String key = device + System.currentTimeMillis();
        String md5 = AppStoreUtils.md5(key);
        String gimei = md5.toLowerCase();

        Log.e("DeviceInfo", "generatePseudoIMEI, gimei = " + gimei);
        return gimei;
    }

    /**
     * Caches on null rather than on emptiness, so a missing subscriber id is cached as "" and not
     * queried again. Only a thrown exception returns "" without caching it.
     */
    public String getImsi() {
        if (imsi != null) return imsi;

        String s = null;
        try {
            s = this.telephonyManager.getSubscriberId();
        } catch (Exception e) {
            Log.e("DeviceInfo", "DeviceInfo", e);
            return "";
        }
        imsi = (s == null ? "" : s);
        return imsi;
    }

    /**
     * Static form of getOperatorCode using the application's TelephonyManager. With a ready SIM,
     * CDMA phones report the network operator and other phones the SIM operator; without a ready
     * SIM the result is "".
     */
    public static String getCurrentOperator() {
        TelephonyManager tm = (TelephonyManager) AppStoreApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String mcc = "";
        if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                && (tm.getSimState() == TelephonyManager.SIM_STATE_READY)) {
            mcc = tm.getNetworkOperator();
        } else if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            mcc = tm.getSimOperator();
        }

        return mcc;
    }

    /**
     * Returns the GSM cell id or the CDMA base station id. Any other location type, a null
     * location or an exception gives 0.
     */
    public int getCellId() {
        try {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if ((cellLocation instanceof GsmCellLocation)) {
                GsmCellLocation location = (GsmCellLocation) cellLocation;
                return location.getCid();
            } else if ((cellLocation instanceof CdmaCellLocation)) {
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                return cdmaLocation.getBaseStationId();
            }
        } catch (Exception e) {

        }
        return 0;
    }

    public int getNetworkType() {
        return telephonyManager.getNetworkType();
    }

    /**
     * Telephony network type 0 is reported as "Wifi", and any other code becomes its decimal text,
     * so 13 gives "13". The first non-empty answer is cached for the process.
     */
    public String getNetworkTypeName() {
        if (!TextUtils.isEmpty(networkType)) {
            return networkType;
        }

        if (telephonyManager.getNetworkType() == 0) {
            networkType = "Wifi";
        } else {
            networkType = (telephonyManager.getNetworkType() + "");
        }

        return networkType;
    }

    /**
     * Tests for null, not for emptiness, so an empty operator name is cached too.
     */
    public String getOperatorName() {
        if (networkOperator != null) return networkOperator;

        networkOperator = telephonyManager.getNetworkOperatorName();

        return networkOperator;
    }

    /**
     * Applies the same rule as getCurrentOperator, but through this instance's TelephonyManager.
     */
    public String getOperatorCode() {
        String operator = "";

        if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                && (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
            operator = telephonyManager.getNetworkOperator();
        } else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            operator = telephonyManager.getSimOperator();
        }

        return operator;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Uses Build.MODEL unless it is empty or "unknown" in any letter case; in that case it reads
     * the vendor model property. An empty result is looked up again on the next call.
     */
    public String getPhoneModel() {
        if (!TextUtils.isEmpty(phoneModel)) {
            return phoneModel;
        }

        String model = Build.MODEL;
        if (TextUtils.isEmpty(model) || model.equalsIgnoreCase("Unknown")) {
            model = SystemProperties.get("ro.vendor.product.model", "");
        }

        phoneModel = model;
        return phoneModel;
    }

    /**
     * Build.getSerial can throw without the needed permission or on SDKs that lack it. The throw
     * is logged and the system properties are tried instead.
     */
    public String getSerialNumber() {
        if (!TextUtils.isEmpty(serialNumber)) {
            return serialNumber;
        }

        try {
            serialNumber = Build.getSerial();
        } catch (Throwable t) {
            Log.e("DeviceInfo", "DeviceInfo", t);
        }

        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = getSystemSerial();
        }

        return serialNumber;
    }

    /**
     * Checks ro.serialno before ro.boot.serialno and returns "" when both are empty or absent.
     */
    private String getSystemSerial() {
        String psn = SystemProperties.get("ro.serialno", null);
        if (!TextUtils.isEmpty(psn)) {
            return psn;
        }
        psn = SystemProperties.get("ro.boot.serialno", null);
        if (!TextUtils.isEmpty(psn)) {
            return psn;
        }

        return "";
    }

    /**
     * Uses the same fallback scheme as getPhoneModel, reading the vendor brand property.
     */
    public String getBrand() {
        if (!TextUtils.isEmpty(brand)) {
            return brand;
        }

        String brands = Build.BRAND;
        if (TextUtils.isEmpty(brands) || brands.equalsIgnoreCase("unknown")) {
            brands = SystemProperties.get("ro.vendor.product.brand", "");
        }

        brand = brands;
        return brand;
    }

    /**
     * Static, so it can be called without an instance. A null ANDROID_ID or any throw maps to "".
     */
    public static String getAndroidId() {
        if (!TextUtils.isEmpty(androidId))
            return androidId;
        try {
            String id = Settings.Secure.getString(AppStoreApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            androidId = (id == null ? "" : id);
        } catch (Throwable t) {
            androidId = "";
        }

        return androidId;
    }

    /**
     * Returns the first IPv4 address that is neither loopback nor link-local, in interface
     * enumeration order. The first hit is cached for the process and not re-read after a network
     * change. With no connection or no match, it returns "" without caching.
     */
    public String getIpAddress() {
        if (!TextUtils.isEmpty(ipAddress)) {
            return ipAddress;
        }
        if (!NetworkMonitor.getInstance().isNetworkConnected())
            return "";
        try {
            Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
            while (enNetI.hasMoreElements()) {
                NetworkInterface netI = enNetI.nextElement();
                Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if ((!inetAddress.isLoopbackAddress()) && (!inetAddress.isLinkLocalAddress()) && (inetAddress instanceof Inet4Address)) {
                        ipAddress = inetAddress.getHostAddress().toString();
                        return ipAddress;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Masks each byte to 0-255 and pads single digits, giving two lower-case hex digits per byte.
     * For example, {0x0A, (byte) 0xFF} becomes "0aff", and an empty array gives "".
     */
    public static String toHexString(byte[] b) {
        String s = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            s = s + hex;
        }
        return s;
    }

    public String getMacAddress() {
        return null;
    }

    /**
     * System.getProperty returns null when http.agent is not set.
     */
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    // Returns 0 for no connection, 1 for wifi, 2/3/4 for 2G/3G/4G and 5 for an unknown mobile network.
    public static int getNetworkClass() {
        ConnectivityManager mgr = (ConnectivityManager) AppStoreApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        if ((info != null) && (info.isConnected())) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = info.getSubtypeName();
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return 5;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 2;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 4;
                    // Subtypes not listed are classified by name: TD-SCDMA, WCDMA and CDMA2000
                    // count as 3, GSM as 2, and anything else as 5.
                    default:
                        if ((subTypeName.equalsIgnoreCase("TD-SCDMA"))
                                || (subTypeName.equalsIgnoreCase("WCDMA"))
                                || (subTypeName.equalsIgnoreCase("CDMA2000"))) {
                            return 3;
                        }
                        if (subTypeName.equalsIgnoreCase("GSM")) {
                            return 2;
                        }
                        return 5;
                }
            }
        }
        // Also reached for a connected network that is neither Wi-Fi nor mobile.
        return 0;
    }

    /**
     * Unregisters the listener if one is held and always resets locationStatus to 0. Calling it
     * again only repeats the reset.
     */
    public void releaseLocation() {
        Log.e("DeviceInfo", "destroyLocation");
        if (locationListener != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(this.locationListener);
            locationListener = null;
        }
        locationStatus = 0;
    }

    /**
     * Returns 0.0 until a Location has been stored in the location field; getLatitude behaves the
     * same way.
     */
    public double getLongitude() {
        if (this.location != null) {
            return this.location.getLongitude();
        }
        requestLocationUpdate();
        return 0.0D;
    }

    public double getLatitude() {
        if (this.location != null) {
            return this.location.getLatitude();
        }
        requestLocationUpdate();
        return 0.0D;
    }

    // Location updates are not requested.
    private void requestLocationUpdate() {
    }

    /**
     * Always reports false, which buildInfoJson sends as Root.
     */
    public boolean isRooted() {
        return false;
    }
}
