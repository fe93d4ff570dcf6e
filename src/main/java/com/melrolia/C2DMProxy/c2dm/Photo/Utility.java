/*
 * Holds shared-preference file names and keys, a photo size cap and watch version thresholds as
 * constants, alongside static bitmap helpers. The helpers cover PNG encoding, size-capped
 * compression, decoding from bytes and saving a bitmap as a PNG file in internal storage. They
 * share no state, and each works only on its arguments.
 */
package com.melrolia.C2DMProxy.c2dm.Photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melrolia.C2DMProxy.Util.LogTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Utility
{
  public static final String ACCESS_TOKEN = "accessToken";
  public static final String REFRESH_TOKEN = "refreshToken";
  public static final String TOKEN_TYPE = "tokenType";
  public static final String TOKEN_EXPIRES_TIME = "tokenExpiresTime";
  public static final String DEFAULT_WATCH_PREF = "SmartWatchDeviceManagerShare";
  public static final String LOGIN_PREF = "loginShare";
  public static final String ACCESS_PREF = "accessShare";
  public static final String SOS_PREF = "sosShare";
  public static final String CONTACTS_PREF = "ContactsShare";
  public static final String PHONE_STATE_PREF = "phoneStatePref";
  public static final String USER_PREF = "userShare";
  public static final int EXPIRES_BUFFER = 60;
  public static final String EXPIRES_IN = "expiresIn";
  public static final String HAS_BOUND = "hasBound";
  public static final String PHONE_IMEI = "phoneImei";
  public static final String CHANGE_DEVICE_ID = "changeDeviceID";
  public static final String CONNECTED_WATCH = "ConnectedWatch";
  public static final String SOS_CONTACT_SIZE = "SosContactSize";
  public static final String SELECT_WATCH = "SelectWatchAddress";
  public static final String CONTACTS_FIRST_USE = "ContactsFirstUse";
  public static final String FIRST_USE = "firstUse";
  public static final String LANGUAGE = "language";
  public static final String NAME = "name";
  public static final String PHOTO_URL = "photoUrl";
  public static final String EMAIL = "email";
  public static final String BIRTHDAY = "birthday";
  public static final String SEX = "sex";
  public static final String LOGIN_STATE = "loginState";
  public static final String CONNECTING = "Connecting";
  public static final String CONNECTING_STATE = "ConnectingState";
  public static final String USER_PHOTO_DIR = "/photo/";
  /**
   * This is the byte cap in getByteAndCompress: an encoded image larger than this triggers JPEG
   * re-encoding.
   */
  public static final int PHOTO_MAX_SIZE = 200000;
  private static final String TAG = "Utility";
  public static final int WATCH_VERSION_START_INDEX = 0;
  public static final int WATCH_VERSION_END_INDEX = 4;
  public static final int WATCH_SUBVERSION_START_INDEX = 5;
  public static final int WATCH_SUBVERSION_END_INDEX = 7;
  public static final int WATCH_SUBVERSION_CHECK_04 = 4;
  public static final int WATCH_SUBVERSION_CHECK_05 = 5;
  public static final int WATCH_VERSION_CHECK_2330 = 2330;
  public static final int WATCH_VERSION_CHECK_2380 = 2380;
  public static final int WATCH_VERSION_CHECK_2400 = 2400;
  public static final int WATCH_VERSION_CHECK_2430 = 2430;
  public static final int WATCH_VERSION_CHECK_GET_SIM = 2430;
  public static final int WATCH_VERSION_CHECK_4 = 2460;
  public static final int WATCH_VERSION_CHECK_NEVER_AVAILABLE = 9999;
  protected static boolean STOP_POSITION_LEARNING_SERVICE = false;
  protected static String PAIRED_INFO_IS_COMPLETE = "paired_info_is_complete";

  /**
   * Encodes losslessly as PNG and then recycles the bitmap, so the caller must not draw or reuse
   * it after this call.
   */
  public static byte[] getBytes(Bitmap bitmap)
  {
    Log.d(TAG, "Not Compress");
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
    int quality = 100;
    bitmap.compress(format, quality, bos);
    bitmap.recycle();
    return bos.toByteArray();
  }

  /**
   * Unlike getBytes, this leaves the bitmap unrecycled. A PNG that already fits under
   * PHOTO_MAX_SIZE is returned as PNG.
   */
  public static byte[] getByteAndCompress(Bitmap bitmap) {
    Log.d(TAG, "Compress");
    byte[] resultByteArray;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
    int quality = 100;
    bitmap.compress(format, quality, bos);
    resultByteArray = bos.toByteArray();

    // Too large as PNG: re-encode as JPEG with decreasing quality, down to 50
    format = Bitmap.CompressFormat.JPEG;
    // Quality drops before each pass, so at most five JPEG encodings run, at 90, 80, 70, 60 and
    // 50. If the result at 50 is still over the cap, it is returned anyway. Example: a 350000-byte
    // PNG whose JPEG at 90 is 180000 bytes stops after one pass.
    while ((resultByteArray.length > PHOTO_MAX_SIZE) && (quality > 50)) {
      quality -= 10;
      // reset empties the buffer, so each pass replaces the previous attempt instead of appending
      // to it.
      bos.reset();
      bitmap.compress(format, quality, bos);
      resultByteArray = bos.toByteArray();
    }
    return resultByteArray;
  }

  public static Bitmap getImage(byte[] image) {
    // BitmapFactory returns null for bytes it cannot decode, and a null array throws when its
    // length is read.
    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
    return bitmap;
  }

  /**
   * The file is named after the bitmap's toString plus .png, in the app's files directory. Write
   * errors are only printed, and the File is returned either way, so it may be missing or
   * incomplete.
   */
  public static File savebitmap(Bitmap bitmap, Context context) {
    FileOutputStream fOut = null;
    String path = context.getFilesDir().getAbsolutePath();
    File file = new File(path, bitmap + ".png");
    LogTool.e("file exist", file + ",Bitmap= " + bitmap);
    try {
      fOut = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
      fOut.flush();
      fOut.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fOut != null) {
        try {
          fOut.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    LogTool.e("file", "" + file);
    LogTool.e("file", "" + file.getAbsolutePath());
    return file;
  }
}
