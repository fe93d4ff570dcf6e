package com.melrolia.C2DMProxy.c2dm.Photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageResizer
{
  /**
   * Two passes: the first reads only the dimensions without allocating pixels, the second decodes
   * downsampled.
   */
  public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight)
  {
    BitmapFactory.Options localOptions1 = new BitmapFactory.Options();
    localOptions1.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, localOptions1);

    localOptions1.inSampleSize = calculateInSampleSize(localOptions1, reqWidth, reqHeight);

    localOptions1.inJustDecodeBounds = false;

    return BitmapFactory.decodeFile(path, localOptions1);
  }

  public static Bitmap decodeSampledBitmapFromStream(Context paramContext, Uri paramUri, int reqWidth, int reqHeight)
    throws FileNotFoundException
  {
    BitmapFactory.Options localOptions = new BitmapFactory.Options();
    localOptions.inJustDecodeBounds = true;
    InputStream localInputStream = paramContext.getContentResolver().openInputStream(paramUri);
    try {
      BitmapFactory.decodeStream(localInputStream, null, localOptions);
    } finally {
      closeQuietly(localInputStream);
    }

    localOptions.inSampleSize = calculateInSampleSize(localOptions, reqWidth, reqHeight);

    localOptions.inJustDecodeBounds = false;

    localInputStream = paramContext.getContentResolver().openInputStream(paramUri);
    try {
      return BitmapFactory.decodeStream(localInputStream, null, localOptions);
    } finally {
      closeQuietly(localInputStream);
    }
  }

  private static void closeQuietly(InputStream in)
  {
    if (in == null) {
      return;
    }
    try {
      in.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Returns the largest power of two that keeps both halved dimensions above the request, and 1
   * when the image already fits. For example, 4000x3000 with a 500x500 request gives 2 and then 4,
   * then stops because 500 is not above 500. The result decodes to 1000x750.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    int originalHeight = options.outHeight;
    int originalWidth = options.outWidth;
    int inSampleSize = 1;
    String mimeType = options.outMimeType;

    if ((originalHeight > reqHeight) || (originalWidth > reqWidth)) {
      int halfHeight = originalHeight / 2;
      int halfWidth = originalWidth / 2;

      while ((halfHeight / inSampleSize > reqHeight) && (halfWidth / inSampleSize > reqWidth)) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }
}
