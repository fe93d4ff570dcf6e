package com.melrolia.C2DMProxy.c2dm.Photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Masks the profile photo to a circle: the centre square of the source, scaled to size by size.
 */
public class FihPhotoMask {

  public static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
    int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
    int left = (bitmap.getWidth() - side) / 2;
    int top = (bitmap.getHeight() - side) / 2;
    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
        new Rect(0, 0, size, size), paint);
    return output;
  }
}
