/*
 * Configures Glide app-wide: images are cached on disk in ".image_manager_disk_cache" under
 * PathConstants.CACHE_DIR, only error-level logs are emitted, and registerComponents adds nothing.
 */
package com.zaltator.android.appstore.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;

public class AppStoreGlideModule implements com.bumptech.glide.module.GlideModule
{
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder)
    {
        // The cap is 250 × 1024 × 1024 = 262,144,000 bytes.
        builder.setDiskCache(new DiskLruCacheFactory(PathConstants.CACHE_DIR, ".image_manager_disk_cache", 250 * 1024 * 1024));
        builder.setLogLevel(android.util.Log.ERROR);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry)
    {

    }
}
