/*
 * Measures the luminance of a bitmap's top strip, as tall as the status bar, and reports whether
 * it is light. analyzeAsync computes it on a new thread and notifyResult posts the outcome to the
 * main thread. getBrightness narrows the bitmap to its opaque area, clips that to the status-bar
 * height, and averages a grid of about 20 pixels in sampleAverageColor, whose channel sums
 * computeLuminance weights into a 0–255 value.
 */
package com.zaltator.android.appstore.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BitmapColorAnalyzer
{
    public static interface ColorCallback
    {
        public void onResult(boolean[] isLightArr, int[] luminanceValues);
    }

    /**
     * Black at alpha 150 of 255.
     */
    public static final int SHADOW_COLOR = Color.argb(150, 0, 0, 0);
    /**
     * Selectors for the weight sets in computeLuminance; any other value falls to the default
     * weights.
     */
    private static final int LUMINANCE_GAMMA_2 = 2;
    private static final int LUMINANCE_GAMMA_2_2 = 3;


    /**
     * Starts one thread per call; the callback always runs on the main thread.
     */
    public static void analyzeAsync(final Context context, final Bitmap bitmap, final ColorCallback callback)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                int brightness = BitmapColorAnalyzer.getBrightness(context, bitmap);
                // Values above 180 count as light; both arrays hold one entry.
                BitmapColorAnalyzer.notifyResult(new boolean[] {brightness > 180}, new int[] {brightness}, callback);
            }
        }).start();
    }

    public static int getBrightness(Context context, Bitmap bitmap)
    {
        // Missing or recycled input yields 0, which reads as dark.
        if ((context == null) || (bitmap == null) || (bitmap.isRecycled()))
        {
            return 0;
        }
        Rect opaqueBounds = getOpaqueBounds(bitmap);
        int statusBarHeight = getStatusBarHeight(context);
        // bottom is an inclusive row, so a 72-pixel status bar with top 0 clips it to 71.
        opaqueBounds.bottom = Math.min(opaqueBounds.bottom, opaqueBounds.top + statusBarHeight - 1);
        return sampleAverageColor(bitmap, opaqueBounds, 20, null, null);
    }

    private static void notifyResult(final boolean[] isLightArr, final int[] luminanceValues, final ColorCallback callback)
    {
        if (callback != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    callback.onResult(isLightArr, luminanceValues);
                }
            });
        }
    }

    /**
     * Approximates the opaque box from three scans: left and top come from the first
     * non-transparent pixel in row order, right from the last such pixel on that top row, bottom
     * from the lowest one in the left column. A fully transparent bitmap keeps the defaults and
     * yields the whole bitmap.
     */
    private static Rect getOpaqueBounds(Bitmap bitmap)
    {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int bitmapLeftBound = 0;
        int bitmapTopBound = 0;
        int bitmapRightBound = bitmapWidth - 1;
        int bitmapBottomBound = bitmapHeight - 1;
        // x doubles as a flag that an opaque pixel was found
        int x = 0;
        int y;
        for (y = 0; (y < bitmapHeight) &&
                (x == 0); y++) {
            for (int x2 = 0; x2 < bitmapWidth; x2++) {
                if (Color.alpha(bitmap.getPixel(x2, y)) != 0) {
                    x = 1;
                    bitmapLeftBound = x2;
                    bitmapTopBound = y;
                    break;
                }
            }
        }
        for (x = bitmapWidth - 1; x >= 0; x--)
        {
            if (Color.alpha(bitmap.getPixel(x, bitmapTopBound)) != 0) {
                bitmapRightBound = x;
                break;
            }
        }
        for (y = bitmapHeight - 1; y >= 0; y--)
        {
            if (Color.alpha(bitmap.getPixel(bitmapLeftBound, y)) != 0) {
                bitmapBottomBound = y;
                break;
            }
        }
        Log.d("BitmapColorUtil", "getValidBitmapFence, left = " + bitmapLeftBound + ", top = " + bitmapTopBound + ", right = " + bitmapRightBound + ", bottom = " + bitmapBottomBound);
        return new Rect(bitmapLeftBound, bitmapTopBound, bitmapRightBound, bitmapBottomBound);
    }

    /**
     * Reads the resource id through the internal R$dimen class by reflection, falls back to a name
     * lookup, and returns 0 when both fail.
     */
    public static int getStatusBarHeight(Context context)
    {
        int result = 0;
        try
        {
            Class dimenClass = Class.forName("com.android.internal.R$dimen");
            // The field is static, so the instance only serves as the argument to get.
            Object dimenInstance = dimenClass.newInstance();
            result = context.getResources().getDimensionPixelSize(
                    Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance).toString()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0)
            {
                result = context.getResources().getDimensionPixelSize(resId);
            }
        }
        return result;
    }



    /**
     * Samples an hStep × vStep grid shaped like the rectangle, e.g. width 1080, height 71, 20
     * samples: vStep = (int)sqrt(71·20/1080) = 1, hStep = 20, spacing 54 and 35, first sample at
     * left+27, top+17. Any exception, such as a sample outside the bitmap, is logged and gives 0.
     */
    public static int sampleAverageColor(Bitmap bitmap, Rect samplingRect, int sampleCount, int[] avgColor, long[] sampleTime)
    {
        if ((bitmap == null) || (bitmap.isRecycled()))
        {
            return 0;
        }
        long startTime = System.currentTimeMillis();

        int luminance = 0;
        try
        {
            // get the sample rect height and width
            int rectWidth = samplingRect.width();
            int rectHeight = samplingRect.height();
            int piexelCount = rectWidth * rectHeight;

            // compute piexel count for each step
            sampleCount = piexelCount < sampleCount ? piexelCount : sampleCount;
            int vStep = (int) Math.sqrt(((double)rectHeight * sampleCount) / rectWidth);
            vStep = vStep > 1 ? vStep : 1;
            // When vStep exceeds sampleCount, hStep is 0 and the division below throws, so the
            // method returns 0.
            int hStep = sampleCount / vStep;
            // Rounded down to a full grid and later used as the divisor for the averages.
            sampleCount = hStep * vStep;

            // get the real sample step width and height
            int safeHStep = rectWidth / hStep;
            int safeVStep = rectHeight / vStep;
            // Spacing is capped at half the width or height.
            safeHStep = safeHStep < (rectWidth >> 1) ? safeHStep : (rectWidth >> 1);
            safeVStep = safeVStep < (rectHeight >> 1) ? safeVStep : (rectHeight >> 1);

            // compute the color average
            int startX = samplingRect.left + (safeHStep >> 1);
            int startY = samplingRect.top + (safeVStep >> 1);
            int endColor;
            long redChannelSample = 0;
            long greenChannelSample = 0;
            long blueChannelSample = 0;
            for(int x = 0; x < hStep; ++x)
            {
                for(int y = 0; y < vStep; ++y)
                {
                    // (x + y) & 1 shifts every other cell one pixel right and down, a checkerboard
                    // offset.
                    endColor = bitmap.getPixel(startX + x * safeHStep + ((x + y) & 0x01), startY + y * safeVStep + ((x + y) & 0x01));
                    redChannelSample += Color.red(endColor);
                    greenChannelSample += Color.green(endColor);
                    blueChannelSample += Color.blue(endColor);
                }
            }

            // compute the average
            if(avgColor != null && avgColor.length > 0)
            {
                // Optional output: the mean color goes into avgColor[0].
                avgColor[0] = Color.rgb((int) (redChannelSample / (float) sampleCount), (int) (greenChannelSample / (float) sampleCount), (int) (blueChannelSample / (float) sampleCount));
            }

            // compute the gamma luminance
            luminance = computeLuminance(LUMINANCE_GAMMA_2, sampleCount, redChannelSample, greenChannelSample, blueChannelSample);
        }
        catch (Exception e)
        {
            Log.e("BitmapColorUtil", "BitmapColorUtil", e);
        }
        if (sampleTime != null && sampleTime.length > 0)
        {
            // Optional output: elapsed milliseconds, written even when sampling failed.
            sampleTime[0] = (System.currentTimeMillis() - startTime);
        }
        return luminance;
    }

    /**
     * Weights the channel sums and divides by the count; for 20 white samples each sum is 5100 and
     * the gamma-2 weights total 1, giving 255. Type 2 uses the sRGB luminance weights, the default
     * 0.299/0.587/0.114.
     */
    public static int computeLuminance(int luminanceType, int sampleCount, long redChannelSample, long greenChannelSample, long blueChannelSample)
    {
        switch (luminanceType)
        {
            default:
                return (int)((redChannelSample * 0.299 + greenChannelSample * 0.587 + blueChannelSample * 0.114) / sampleCount);
            case LUMINANCE_GAMMA_2:
                return (int)((redChannelSample * 0.2126729 + greenChannelSample * 0.7151522 + blueChannelSample * 0.072175) / sampleCount);
            case LUMINANCE_GAMMA_2_2:
                return (int)((redChannelSample * 0.2973769 + greenChannelSample * 0.6273491 + blueChannelSample * 0.0752741) / sampleCount);
        }
    }
}
