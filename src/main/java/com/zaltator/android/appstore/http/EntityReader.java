package com.zaltator.android.appstore.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * Reads a response body into a String in the given charset, reporting progress as it goes.
 */
public class EntityReader {

    public Object readEntity(HttpEntity entity, ProgressListener listener, String charset) throws IOException {
        if (entity == null) {
            return null;
        }
        long total = entity.getContentLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = entity.getContent();
        try {
            byte[] buffer = new byte[8192];
            long read = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                read += count;
                if (listener != null) {
                    listener.onProgress(total, read, false);
                }
            }
            if (listener != null) {
                listener.onProgress(total, read, true);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), charset == null ? "UTF-8" : charset);
    }

    public Object read(HttpEntity entity, ProgressListener listener, String charset) throws IOException {
        return readEntity(entity, listener, charset);
    }
}
