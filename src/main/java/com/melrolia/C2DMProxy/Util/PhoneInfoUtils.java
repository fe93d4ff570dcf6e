/*
 * Collects device and app identity values. Most getters call the hidden
 * android.os.SystemProperties.get(key, default) by reflection with an empty default. Others read
 * the Build serial, the package manager, the first line of /proc/fver, or a SKU file with a
 * property fallback. Apart from getPSN and getPackageName, the methods catch their failures and
 * return an empty string or 0 instead of throwing. Callers therefore get a value even on devices
 * that lack a property or file.
 */
package com.melrolia.C2DMProxy.Util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PhoneInfoUtils {
    private static final String TAG = "PhoneInfoUtils";
    /**
     * The file getSKUID reads first; when present, its contents win over the system property.
     */
    private static final String sOneIDFinal = "/hidden/data/CDALog/ID_Final";

	public static String getIMEI() {
		Class<?> c = null;
		// Starts as "" so that any reflection failure below returns an empty string rather than
		// null.
		Object device = "";
		Method get = null;

		try {
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class, String.class);
			// The receiver is ignored because get is static; the key's value, or "" when unset,
			// comes back as an Object and is logged in full.
			device = get.invoke(c, "persist.radio.imei", "");
			LogTool.d(TAG,"getIMEI =" + device);
		} catch (ClassNotFoundException  e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

		return (String) device;
	}

	public static String getPSN(Context context) {
		String serialNumber = null;
		// From API 26 the serial comes from Build.getSerial, which requires READ_PHONE_STATE;
		// without the grant this returns "" instead of calling it. Older releases read the
		// Build.SERIAL field directly.
		if (Build.VERSION.SDK_INT >= 26) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				LogTool.e(TAG,"getPSN in Android O or newer version without READ_PHONE_STATE permission, return empty string");
				return "";
			}
			serialNumber = Build.getSerial();
		} else {
			serialNumber = Build.SERIAL;
		}
		LogTool.d(TAG, "getPSN =" + serialNumber);
		return serialNumber;

    }

	public static String getInternalModel() {
		Class<?> c = null;
		Object device = "";
		Method get = null;

		try {
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class, String.class);
			// Same reflective pattern as getIMEI, reading ro.product.device; errors leave "".
			device = get.invoke(c, "ro.product.device", "");
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

		return (String)device;
	}

	public static String getImageID() {
		Class<?> c = null;
		Object device = "";
		Method get = null;

		try {
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class, String.class);
			// Same pattern for ro.product.model.num.
			device = get.invoke(c, "ro.product.model.num", "");
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

		return (String)device;
	}

	public static String getVersion() {
		Class<?> c = null;
		Object device = "";
		Method get = null;

		try {
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class, String.class);
			// Same pattern for ro.build.version.incremental.
			device = get.invoke(c, "ro.build.version.incremental", "");
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

		return (String)device;
	}



	public static int getVersionCode(Context cxt) {
		// A null context, or a package the manager cannot find, yields 0.
		if(cxt == null) {
			return 0;
		}
		int versionCode = 0;
		try {
			PackageInfo packageInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
			if(packageInfo != null) {
				versionCode = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public static String getVersionName(Context cxt) {
		// A null context or a lookup failure yields "".
		if(cxt == null) {
			return "";
		}
		String versionName = "";
		try {
			PackageInfo packageInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
			if(packageInfo != null) {
				versionName = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	public static String getSubVersion() {
		// Returns the version segment parsed out of /proc/fver, or "" when the file or its format
		// does not match.
		return readInfoFromFver();
	}
	public static String getPackageName(Context cxt) {
		return cxt.getPackageName();
	}

	private static String readInfoFromFver() {
	        BufferedReader br = null;
	        String strTemp = "";
	        String strcustom = "";
	        String strGeo = "";

	        String strVersion = "";

	        int nCommaIndex = 0;
	        int nStartIndex = 0;
	        int nDashIndex = 0;
	        int nEndIndex = 0;

	        try {
	            // Uses a buffer of 256 chars; only the first line is read.
	            br = new BufferedReader(new FileReader("/proc/fver"), 256);
	            try {
	                String strMlf = br.readLine();
	                // The line must start with MLF in any letter case. Fields follow the first
	                // comma and are dash-separated, and the version segment ends at the next dot.
	                if(!TextUtils.isEmpty(strMlf) && strMlf.toUpperCase().startsWith("MLF")) {
	                    // Without a comma, indexOf gives -1, so parsing starts at index 0.
	                    nCommaIndex = strMlf.indexOf(",", 0) + 1;
	                    nDashIndex = strMlf.indexOf("-", nCommaIndex);
	                    // A missing dash here, or a missing dash or dot further on, ends parsing
	                    // with "".
	                    if (-1 == nDashIndex) {
	                        return "";
	                    }
	                    // Worked trace: "MLF,C1-G2-P3-T4-V5.x" gives custom "C1" and geo "G2",
	                    // skips "P3", sets strTemp to "T4", and returns "V5".
	                    strcustom = strMlf.substring(nCommaIndex, nDashIndex).trim();
	                    nStartIndex = nDashIndex + 1;
	                    nDashIndex = strMlf.indexOf("-", nStartIndex);
	                    if (-1 == nDashIndex) {
	                        return "";
	                    }
	                    strGeo = strMlf.substring(nStartIndex, nDashIndex);
	                    //don't mind strPreset and strPreset will not be allowed to show
	                    nStartIndex = nDashIndex + 1;
	                    nDashIndex = strMlf.indexOf("-", nStartIndex);
	                    if (-1 == nDashIndex) {
	                        return "";
	                    }
	                    nStartIndex = nDashIndex + 1;
	                    nDashIndex = strMlf.indexOf("-", nStartIndex);
	                    if (-1 == nDashIndex) {
	                        return "";
	                    }
	                    strTemp = strMlf.substring(nStartIndex, nDashIndex);
	                    nStartIndex = nDashIndex + 1;
	                    nEndIndex = strMlf.indexOf(".", nStartIndex);
	                    if (-1 == nEndIndex) {
	                        return "";
	                    }
	                    strVersion = strMlf.substring(nStartIndex, nEndIndex);
	                } else {
	                    Log.i(TAG, "[DeviceInfo] Wrong strMlf format: " + strMlf);
	                    return "";
	                }
	            }finally {
	                // Runs on every exit from the inner try, including the early returns, so the
	                // reader is always closed.
	                br.close();
	            }
	        }catch (IOException e) {
	            // A missing or unreadable file returns the still-empty version.
	            return strVersion;
	        }

	        return strVersion;
	    }

    public static String getSKUID() {
        String sOneIDFinalString = "";
        File f = new File(sOneIDFinal);
        if (f.exists()) {
            byte[] data = null;
            FileInputStream fis;
            try {
                fis = new FileInputStream(f);
                // The buffer is sized to the file's length, and the bytes are decoded with the
                // platform default charset below. Any read error returns "".
                data = new byte[(int) f.length()];
                fis.read(data);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            sOneIDFinalString = new String(data);
        } else {
            try {
                final String sOneIDFinalKey = "ro.cda.skuid.id_final";
                final String NON_OP = "N/A";
                final Method getOneID = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class, String.class);
                // Used only when the file is absent. An unset property gives "N/A", and a
                // reflection failure leaves "".
                sOneIDFinalString = (String) getOneID.invoke(null, sOneIDFinalKey, NON_OP);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return sOneIDFinalString;
    }
}
