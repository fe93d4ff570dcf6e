/*
 * Adapts Glide's request listener to a Bitmap callback: failed loads return false, leaving Glide's
 * default handling, while a loaded BitmapDrawable's bitmap is passed with the model's string form
 * to onBitmapReady.
 */
package com.zaltator.android.appstore.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public abstract class BitmapLoadListener implements RequestListener
{
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource)
    {
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource)
    {
        // The resource is cast to Drawable; any other type throws ClassCastException.
        return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
    }

    public boolean onDrawableReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
    {
        if (drawable == null || !(drawable instanceof BitmapDrawable))
        {
            // Non-bitmap drawables are left to Glide, which places them on the target.
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // A null model becomes "null".
        onBitmapReady(bitmap, model + "");
        // True tells Glide the result was handled, so it does not set it on the target.
        return true;
    }

    public abstract void onBitmapReady(Bitmap bitmap, String url);
}
