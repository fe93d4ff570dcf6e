/*
 * Gathers device identity and build details into a PhoneInfo snapshot. getPhoneInfo drives the
 * work: it reads the locale and the operator codes, picks IMEI/MEID sources by SIM count and by
 * whether READ_PHONE_STATE is granted, then fills model and version fields from /proc/fver through
 * ReadInfoFromFver and most other fields from system properties via Util.GetSystemProperty.
 * ReadInfoFromFver returns its parsed values through the mModel, mVersion and mSubversion fields,
 * so getPhoneInfo copies them only right after that method returns true. GetBuildID is a separate
 * lookup that falls back through three files and then a system property.
 */
package com.melrolia.C2DMProxy.WebAPI.InfoCollector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class InfoCollector {
	private Context mContexet;
	private TelephonyManager telephonyManager = null;
	private String tag = "com.melrolia.ApplicationErrorReportReceiver.InfoCollector.InfoCollector";
	private String NO_PERMISSION = "noPermission";
	private String mModel = "";
	private String mVersion = "";
	private String mSubversion = "";
	/**
	 * The constructors set this, but getPhoneInfo overwrites it with a live permission check
	 * before reading any identifier.
	 */
	private boolean mCouldReadPhoneState = false;
	private String TAG = InfoCollector.class.getSimpleName();

	public InfoCollector(Context ctx) {
		mContexet = ctx;
		telephonyManager = (TelephonyManager) mContexet.getSystemService(Context.TELEPHONY_SERVICE);
		mCouldReadPhoneState = true;
	};

	public InfoCollector(Context ctx, boolean HasReadPhoneStatePermission) {
		mContexet = ctx;
		telephonyManager = (TelephonyManager) mContexet.getSystemService(Context.TELEPHONY_SERVICE);
		mCouldReadPhoneState = HasReadPhoneStatePermission;
	};

	public PhoneInfo getPhoneInfo() {
		PhoneInfo pi = new PhoneInfo();
		pi.Language = Locale.getDefault().getLanguage();
		// Re-checked on every call, so a permission granted or revoked since construction is taken
		// into account.
		mCouldReadPhoneState = (ContextCompat.checkSelfPermission(mContexet, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

		// The operator string is the MCC (first three characters) followed by the MNC; e.g.
		// "310260" gives MCC "310" and MNC "260". A string shorter than three characters makes
		// substring throw, which is logged, and both fields stay "N/A".
		String networkOperator = telephonyManager.getNetworkOperator();
		if (networkOperator != null) {
			try {
				pi.MCC = networkOperator.substring(0, 3);
				pi.MNC = networkOperator.substring(3);
			} catch (Exception ex) {
				Log.e(TAG, "networkOperator error " + networkOperator);
			}
		}
		// Lowercase imei holds either the default-slot device id or the NO_PERMISSION marker.
		if (mCouldReadPhoneState) {
			pi.imei = telephonyManager.getDeviceId();
		} else {
			pi.imei = NO_PERMISSION;
		}
		if (CheckDualSIM()) {
			try {
				// Vendor radio properties take precedence; if either one exists, both are copied,
				// so the other one may be null.
				if ((Util.GetSystemProperty("persist.radio.imei") != null) || (Util.GetSystemProperty("persist.radio.meid") != null)) {
					pi.IMEI = Util.GetSystemProperty("persist.radio.imei");
					pi.MEID = Util.GetSystemProperty("persist.radio.meid");
				} else {
					if (Build.VERSION.SDK_INT >= 23) {
						if (mCouldReadPhoneState) {
							pi.IMEI = telephonyManager.getDeviceId(0);
							if (telephonyManager.getPhoneCount() > 1) {
								pi.IMEI2 = telephonyManager.getDeviceId(1);
							}
						}
					} else {
						try {
							pi.IMEI = telephonyManager.getDeviceId();
						} catch (Exception ex) {
							Log.e(TAG, TAG, ex);
						}
					}
					Log.e(tag, "dualSIM null");
				}
			} catch (Exception e) {
				if (mCouldReadPhoneState) {
					pi.IMEI = telephonyManager.getDeviceId();
				} else {
					Log.i(tag, "no permission");
				}
			}
		} else {
			try {
				if ((Util.GetSystemProperty("persist.radio.imei") != null) || (Util.GetSystemProperty("persist.radio.meid") != null)) {
					pi.IMEI = Util.GetSystemProperty("persist.radio.imei");
					pi.MEID = Util.GetSystemProperty("persist.radio.meid");
				} else {
					if (mCouldReadPhoneState) {
						pi.IMEI = telephonyManager.getDeviceId();
						Log.i(tag, "telephonyManager.getNetworkOperator(): " + telephonyManager.getNetworkOperator());
					}
				}
			} catch (Exception e) {
				if (mCouldReadPhoneState) {
					pi.IMEI = telephonyManager.getDeviceId();
					Log.i(tag, "telephonyManager.getNetworkOperator(): " + telephonyManager.getNetworkOperator());
				}
			}
		}

		// Model, Version and Subversion stay "N/A" unless the whole /proc/fver line parses.
		if (ReadInfoFromFver()) {
			pi.Model = mModel;
			pi.Version = mVersion;
			pi.Subversion = mSubversion;
		}

		pi.PSN = Util.GetSystemProperty("ro.serialno");
		pi.DEVICEID = Util.GetSystemProperty("ro.serialno");// same value as pi.PSN
		pi.skuId = findStandarFormatSKUID();
		System.getProperties();
		pi.AndroidReleaseVer = Util.GetSystemProperty("ro.build.version.release");
		pi.ProductBoard = Util.GetSystemProperty("ro.product.board");
		pi.ProductBrand = Util.GetSystemProperty("ro.product.brand");
		pi.ProductDevice = Util.GetSystemProperty("ro.product.device");
		pi.ProductModel = Util.GetSystemProperty("ro.product.model");
		pi.ProductName = Util.GetSystemProperty("ro.product.name");
		pi.BuildID = Util.GetSystemProperty("ro.build.display.id");
		pi.BuildType = Util.GetSystemProperty("ro.build.type");
		pi.BuildFingerprint = Util.GetSystemProperty("ro.build.fingerprint");
		pi.SDKVersion = Util.GetSystemProperty("ro.build.version.sdk");
		pi.IncVersion = Util.GetSystemProperty("ro.build.version.incremental");
		pi.CodeName = Util.GetSystemProperty("ro.build.version.codename");
		pi.NetworkType = Util.GetSystemProperty("gsm.network.type");
		pi.PhoneType = Util.GetSystemProperty("gsm.current.phone-type");
		pi.NetworkName = telephonyManager.getNetworkOperatorName();
		ArrayList<String> phoneNumber;
		// On API 23 and later, the number is read only when permission is granted; an empty list
		// leaves phoneNumber at "N/A".
		if (Build.VERSION.SDK_INT >= 23) {
			if (mContexet.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				phoneNumber = Util.getDevicePhoneNumber(mContexet);
			} else {
				phoneNumber = new ArrayList<String>();
			}
		} else {
			phoneNumber = Util.getDevicePhoneNumber(mContexet);
		}
		if (phoneNumber.size()>0) {
			pi.phoneNumber = phoneNumber.get(0);
		}
		return pi;
	}

	/**
	 * Reads only the first of /proc/fver, /build_id and /system/build_id that exists; if that
	 * yields nothing or anything throws, it splits ro.build.display.id on underscores instead, and
	 * it returns "N/A" when no source has enough parts.
	 */
	public String GetBuildID() {
		String build_id = "N/A";
		File fver = new File("/proc/", "fver");
		File rootbuildid = new File("/", "build_id");
		File systembuildid = new File("/system/", "build_id");

		try {
			if (fver.exists()) {
				String szLine = null;
				FileReader fr = new FileReader(fver.getAbsolutePath());
				BufferedReader br = new BufferedReader(fr);
				szLine = br.readLine();
				br.close();
				// Takes the text after the first comma up to its first dot, splits it on '-' and
				// joins parts 3, 1 and 4; e.g. "x,a-b-c-d-e.f" yields "d_b_e".
				String token[] = szLine.split(",");
				String[] btoken = token[1].split("\\.");
				String[] btokens = btoken[0].split("-");
				if (btokens.length > 4) {
					build_id = btokens[3] + "_" + btokens[1] + "_" + btokens[4];
				}
			} else if (rootbuildid.exists()) {
				String szLine = null;
				FileReader fr = new FileReader(rootbuildid.getAbsolutePath());
				BufferedReader br = new BufferedReader(fr);
				szLine = br.readLine();
				br.close();
				// Spaces count as separators; e.g. "A B_C D" splits into A, B, C, D and yields
				// "A_BC_D".
				szLine = szLine.replace(" ", "_");
				String[] btokens = szLine.split("_");
				if (btokens.length > 3) {
					build_id = btokens[0] + "_" + btokens[1] + btokens[2] + "_" + btokens[3];
				}
			} else if (systembuildid.exists()) {
				String szLine = null;
				FileReader fr = new FileReader(systembuildid.getAbsolutePath());
				BufferedReader br = new BufferedReader(fr);
				szLine = br.readLine();
				br.close();
				szLine = szLine.replace(" ", "_");
				String[] btokens = szLine.split("_");
				if (btokens.length > 3) {
					build_id = btokens[0] + "_" + btokens[1] + btokens[2] + "_" + btokens[3];
				}
			}
			if (build_id.equalsIgnoreCase("N/A")) {
				String[] btokens = Util.GetSystemProperty("ro.build.display.id").split("_");
				// Exactly three parts get a fixed "_A01" suffix; e.g. "P_Q_R" gives "P_QR_A01".
				// With fewer parts the result stays "N/A".
				if (btokens.length == 3) {
					build_id = btokens[0] + "_" + btokens[1] + btokens[2] + "_A01";
				} else if (btokens.length > 3) {
					build_id = btokens[0] + "_" + btokens[1] + btokens[2] + "_" + btokens[3];
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Build id :Exception");
			String[] btokens = Util.GetSystemProperty("ro.build.display.id").split("_");
			if (btokens.length == 3) {
				build_id = btokens[0] + "_" + btokens[1] + btokens[2] + "_A01";
			} else if (btokens.length > 3) {
				build_id = btokens[0] + "_" + btokens[1] + btokens[2] + "_" + btokens[3];
			}
		}
		return build_id;
	}

	/**
	 * Returns true only on API 23 and later when TelephonyManager reports more than one phone
	 * slot; older releases and exceptions give false.
	 */
	public boolean CheckDualSIM() {
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				int phoneCount = telephonyManager.getPhoneCount();
				Log.d(tag, "Single or Dula Sim " + telephonyManager.getPhoneCount());
				if (phoneCount > 1) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Prefers the first line of /hidden/data/CDALog/ID; a missing file, an empty file or a read
	 * error falls back to the ro.cda.skuid.id_final property.
	 */
	public String findStandarFormatSKUID() {
		String mSkuId = "";
		File f = new File("/hidden/data/CDALog/", "ID");
		File fFinal = new File("/hidden/data/CDALog/", "ID_Final");

		if (f.exists()) {
			String szLine = null;
			try {
				FileReader fr = new FileReader(f.getAbsolutePath());
				BufferedReader br = new BufferedReader(fr);
				szLine = br.readLine();
				br.close();
				if (szLine == null || szLine.equalsIgnoreCase(null)) {
					mSkuId = Util.GetSystemProperty("ro.cda.skuid.id_final");
				} else {
					mSkuId = mSkuId + szLine;
				}
			} catch (IOException e) {
				e.printStackTrace();
				mSkuId = Util.GetSystemProperty("ro.cda.skuid.id_final");
			} catch (Exception e) {
				e.printStackTrace();
				mSkuId = Util.GetSystemProperty("ro.cda.skuid.id_final");
			}
		} else {
			mSkuId = Util.GetSystemProperty("ro.cda.skuid.id_final");
		}

		return mSkuId;
	}

	// Parses model, version and subversion from the first line of /proc/fver
	public boolean ReadInfoFromFver() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("/proc/fver"), 256);
			String line = in.readLine();
			// Only lines starting with MLF, in any case, are parsed; after the first comma,
			// dash-separated fields are read as sku, version, a skipped field, model, then
			// subversion up to the next dot. E.g. "MLF,S-V-X-M-U.1" sets model M, version V and
			// subversion U; without a comma, parsing starts at the line's beginning.
			if (line.toUpperCase().startsWith("MLF")) {
				int start = 0;
				start = line.indexOf(",", start) + 1;
				int end = line.indexOf("-", start);
				if (end == -1) {
					return false;
				}
				String sku = line.substring(start, end).trim();
				start = end + 1;
				end = line.indexOf("-", start);
				if (end == -1) {
					return false;
				}
				String mlf = line.substring(start, end);
				start = end + 1;
				end = line.indexOf("-", start);
				if (end == -1) {
					return false;
				}
				start = end + 1;
				end = line.indexOf("-", start);
				if (end == -1) {
					return false;
				}
				String model = line.substring(start, end);
				start = end + 1;
				end = line.indexOf(".", start);
				if (end == -1) {
					return false;
				}
				String version = line.substring(start, end);
				// Fields are assigned only after every delimiter is found, so a partial parse
				// returns false and keeps the previous values.
				mModel = model;
				mVersion = mlf;
				mSubversion = version;
				return true;
			}
		} catch (IOException ie) {
			return false;
		} finally {
			// Errors on close are ignored because the return value is already decided.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return false;
	}
}
