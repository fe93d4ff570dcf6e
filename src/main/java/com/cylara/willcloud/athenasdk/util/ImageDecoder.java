package com.cylara.willcloud.athenasdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Decodes an ad image to the size it is shown at: CENTER_CROP fills the size and cuts the overflow,
 * any other scale type stretches the image to the size.
 */
public class ImageDecoder {

    public static Bitmap decode(InputStream in, ImageView.ScaleType scaleType, Point size) {
        Bitmap src;
        try {
            src = BitmapFactory.decodeStream(in);
        } catch (OutOfMemoryError e) {
            Logger.error("Decode Image OOM.");
            return null;
        }
        if (src == null || size == null || size.x <= 0 || size.y <= 0) return src;
        if (scaleType != ImageView.ScaleType.CENTER_CROP) {
            return Bitmap.createScaledBitmap(src, size.x, size.y, true);
        }
        float scale = Math.max((float) size.x / src.getWidth(), (float) size.y / src.getHeight());
        int w = Math.min(src.getWidth(), Math.round(size.x / scale));
        int h = Math.min(src.getHeight(), Math.round(size.y / scale));
        Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        return Bitmap.createScaledBitmap(cropped, size.x, size.y, true);
    }
}
