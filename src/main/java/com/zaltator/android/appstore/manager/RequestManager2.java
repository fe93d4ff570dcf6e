package com.zaltator.android.appstore.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zaltator.android.appstore.http.AjaxParams;
import com.zaltator.android.appstore.http.EntityReader;
import com.zaltator.android.appstore.http.FileDownloader;
import com.zaltator.android.appstore.http.HttpClientHolder;
import com.zaltator.android.appstore.http.ProgressListener;
import com.zaltator.android.appstore.http.ResponseHandler;
import com.zaltator.android.appstore.utils.ApiSigner;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * Sends the store's server requests: a POST of the current params (the "query" JSON that a
 * ServerProtocol builder just put, as the body) with the ApiSigner headers, and hands the reply
 * text to a ResponseHandler on the main thread. Also downloads files (FileDownloader).
 */
public class RequestManager2 {

    private static final String TAG = "RequestManager2";

    private static RequestManager2 instance;

    /**
     * The request params; a URL builder puts its query here just before the request. Each thread
     * has its own, so a query that another thread's builder puts meanwhile goes with that
     * thread's request and not this one's.
     */
    public final AjaxParams params = new AjaxParams() {
        private final ThreadLocal<AjaxParams> own = ThreadLocal.withInitial(AjaxParams::new);

        @Override
        public void put(String key, String value) {
            own.get().put(key, value);
        }

        @Override
        public HttpEntity getHttpEntity() {
            return own.get().getHttpEntity();
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "RequestManager2");
        t.setDaemon(true);
        return t;
    });

    public interface DownloadListener {
        void onStart();

        void onProgress(long current, long total);

        void onSuccess(File file);

        void onFailure(Throwable t, int errorNo, String strMsg);
    }

    public static synchronized RequestManager2 getInstance() {
        if (instance == null) {
            instance = new RequestManager2();
        }
        return instance;
    }

    /** Sends the request in the background; the handler hears back on the main thread. */
    public void request(String url, ResponseHandler<String> handler) {
        final HttpRequestBase request = buildRequest(url);
        executor.execute(() -> perform(request, handler, mainHandler));
    }

    public void sendRequest(String url) {
        request(url, null);
    }

    public void sendRequest(String url, ResponseHandler<String> handler) {
        request(url, handler);
    }

    /** Sends the request on the calling thread; the handler hears back on that thread. */
    public void execute(String url, ResponseHandler<String> handler) {
        perform(buildRequest(url), handler, null);
    }

    private HttpRequestBase buildRequest(String url) {
        HttpPost post = new HttpPost(url);
        // Built now, so a later builder call cannot change what this request sends.
        HttpEntity entity = params.getHttpEntity();
        if (entity != null) {
            post.setEntity(entity);
        }
        addSignHeaders(post);
        return post;
    }

    private static void addSignHeaders(HttpRequestBase request) {
        try {
            List<NameValuePair> headers = ApiSigner.getSignParams();
            if (headers != null) {
                for (NameValuePair header : headers) {
                    request.addHeader(header.getName(), header.getValue());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "sign headers", e);
        }
    }

    private void perform(HttpRequestBase request, ResponseHandler<String> handler, Handler target) {
        String body = null;
        Throwable error = null;
        int code = -1;
        try {
            HttpResponse response = HttpClientHolder.getInstance().getHttpClient().execute(request);
            code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                body = String.valueOf(new EntityReader().readEntity(response.getEntity(), null, "UTF-8"));
            } else {
                EntityUtils.consumeQuietly(response.getEntity());
                error = new Exception("HTTP " + code);
            }
        } catch (Throwable e) {
            error = e;
        } finally {
            request.releaseConnection();
        }
        Log.d(TAG, request.getURI() + " -> " + (error == null ? "ok" : error.toString()));
        if (handler == null || !handler.isEnabled()) {
            return;
        }
        final String result = body;
        final Throwable failure = error;
        final int status = code;
        Runnable deliver = () -> {
            if (failure == null) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(failure, status, failure.getMessage());
            }
            handler.onFinish();
        };
        if (target == null) {
            deliver.run();
        } else {
            target.post(deliver);
        }
    }

    /** A file download that runs when started. */
    public class DownloadWrapper2 {
        private final String name;
        private final String url;
        private final String path;
        private final DownloadListener listener;

        DownloadWrapper2(String name, String url, String path, DownloadListener listener) {
            this.name = name;
            this.url = url;
            this.path = path;
            this.listener = listener;
        }

        public void start() {
            executor.execute(this::run);
        }

        private void run() {
            mainHandler.post(listener::onStart);
            HttpGet get = new HttpGet(url);
            try {
                HttpResponse response = HttpClientHolder.getInstance().getHttpClient().execute(get);
                int code = response.getStatusLine().getStatusCode();
                if (code != 200) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    final Exception e = new Exception("HTTP " + code);
                    mainHandler.post(() -> listener.onFailure(e, code, e.getMessage()));
                    return;
                }
                final Object file = new FileDownloader().download(response.getEntity(), new ProgressListener() {
                    @Override
                    public void onProgress(long total, long downloaded, boolean finished) {
                        if (!finished) {
                            mainHandler.post(() -> listener.onProgress(downloaded, total));
                        }
                    }
                }, path, false);
                Log.d(TAG, "downloaded " + name + " to " + path);
                mainHandler.post(() -> listener.onSuccess((File) file));
            } catch (final Exception e) {
                Log.e(TAG, "download " + url, e);
                mainHandler.post(() -> listener.onFailure(e, -1, e.getMessage()));
            } finally {
                get.releaseConnection();
            }
        }
    }

    public DownloadWrapper2 createDownloader(String name, String url, String path, DownloadListener listener) {
        return new DownloadWrapper2(name, url, path, listener);
    }

    /** The download to start; the caller starts it. */
    public DownloadWrapper2 download(String name, String url, String path, DownloadListener listener) {
        return createDownloader(name, url, path, listener);
    }
}
