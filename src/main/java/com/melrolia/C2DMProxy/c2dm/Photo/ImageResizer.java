/*
 * Decodes an image from a file path or content URI at reduced resolution in two passes: a
 * bounds-only decode reports the original size, calculateInSampleSize turns it into a power-of-two
 * sample size, and a second decode returns the smaller bitmap.
 */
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
  public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);

    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    options.inJustDecodeBounds = false;

    return BitmapFactory.decodeFile(path, options);
  }

  public static Bitmap decodeSampledBitmapFromStream(Context context, Uri uri, int reqWidth, int reqHeight)
    throws FileNotFoundException
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // The stream is opened twice because the bounds pass consumes it. FileNotFoundException from
    // openInputStream reaches the caller.
    InputStream stream = context.getContentResolver().openInputStream(uri);
    try {
      BitmapFactory.decodeStream(stream, null, options);
    } finally {
      closeQuietly(stream);
    }

    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    options.inJustDecodeBounds = false;

    stream = context.getContentResolver().openInputStream(uri);
    try {
      return BitmapFactory.decodeStream(stream, null, options);
    } finally {
      closeQuietly(stream);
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
   * Doubles the sample size while both halved sides, divided by it, still exceed the request, so
   * decoding lands at or above the requested size rather than below it. Example: 4000x3000 for
   * 500x500 halves to 2000x1500, goes 1, 2, 4 and stops because 500 is not above 500, so it
   * returns 4 and decodes 1000x750.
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
