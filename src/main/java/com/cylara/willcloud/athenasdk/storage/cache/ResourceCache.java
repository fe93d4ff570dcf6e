package com.cylara.willcloud.athenasdk.storage.cache;

import android.content.Context;
import android.text.TextUtils;

import com.cylara.willcloud.athenasdk.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Ad resources on disk, one file per URL, in the app's cache folder.
 */
public class ResourceCache {
    private final File dir;

    public ResourceCache(Context context) {
        dir = new File(context.getCacheDir(), "athena_res");
    }

    private File fileFor(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        return !TextUtils.isEmpty(url) && fileFor(url).length() > 0;
    }

    /** null when the URL isn't cached. */
    public InputStream getResourceStream(String url) {
        if (!isCached(url)) return null;
        try {
            return new FileInputStream(fileFor(url));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Stores the stream as the URL's file; a half-written file never counts as cached. */
    public boolean put(String url, InputStream in) {
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        File target = fileFor(url);
        File part = new File(dir, target.getName() + ".part");
        return StreamUtils.copyToFile(in, part) && part.renameTo(target);
    }
}
