package com.melrolia.C2DMProxy.c2dm.Photo;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.melrolia.C2DMProxy.Util.LogTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Temporary photo files and the extras for the camera, picker and crop intents of
 * PhotoSelectionHandler. The files sit in the cache folder and are shared through the app's
 * FileProvider, so other apps can write them and the content resolver can delete them.
 */
public class ContactPhotoUtils {
  private static final String TAG = "ContactPhotoUtils";
  private static final String AUTHORITY = "com.hmdglobal.appstore.lite.fileprovider";

  public static Uri generateTempImageUri(Context context) {
    return tempUri(context, "ContactPhoto-" + System.currentTimeMillis() + ".jpg");
  }

  public static Uri generateTempCroppedImageUri(Context context) {
    return tempUri(context, "ContactPhoto-" + System.currentTimeMillis() + "-cropped.jpg");
  }

  private static Uri tempUri(Context context, String name) {
    File dir = new File(context.getCacheDir(), "photos");
    dir.mkdirs();
    return FileProvider.getUriForFile(context, AUTHORITY, new File(dir, name));
  }

  /** Lets the started app write the photo to uri. */
  public static void addPhotoPickerExtras(Intent intent, Uri photoUri) {
    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, photoUri));
  }

  /** A square crop of photoSize pixels. */
  public static void addCropExtras(Intent intent, int photoSize) {
    intent.putExtra("crop", "true");
    intent.putExtra("scale", true);
    intent.putExtra("scaleUpIfNeeded", true);
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", photoSize);
    intent.putExtra("outputY", photoSize);
  }

  /** Copies the photo at inputUri to outputUri; false when either can't be opened or copied. */
  public static boolean savePhotoFromUriToUri(Context context, Uri inputUri, Uri outputUri,
      boolean deleteAfterSave) {
    try (InputStream in = context.getContentResolver().openInputStream(inputUri);
        OutputStream out = context.getContentResolver().openOutputStream(outputUri, "rw")) {
      if (in == null || out == null) {
        return false;
      }
      byte[] buffer = new byte[16 * 1024];
      int length;
      while ((length = in.read(buffer)) > 0) {
        out.write(buffer, 0, length);
      }
    } catch (IOException e) {
      LogTool.e(TAG, "Failed to save photo: " + e);
      return false;
    } finally {
      if (deleteAfterSave) {
        context.getContentResolver().delete(inputUri, null, null);
      }
    }
    return true;
  }
}
