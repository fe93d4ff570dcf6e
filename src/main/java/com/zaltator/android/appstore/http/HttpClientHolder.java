package com.zaltator.android.appstore.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HTTP client the store shares between threads (pooled connections, fixed timeouts; the
 * JVM's proxy settings apply).
 */
public class HttpClientHolder {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;

    private static HttpClientHolder instance;

    private final HttpClient client;

    private HttpClientHolder() {
        // Plain HTTP only, as the store's hosts are: Android's legacy org.apache.http.conn.ssl
        // classes shadow httpclient's TLS socket factory.
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        pool.setMaxTotal(20);
        // A kept-alive connection the server has closed is found out before it is used again.
        pool.setValidateAfterInactivity(1);
        pool.setDefaultMaxPerRoute(10);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        client = HttpClients.custom().useSystemProperties().setConnectionManager(pool).setDefaultRequestConfig(config).build();
    }

    public static synchronized HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public HttpClient getHttpClient() {
        return client;
    }

    public HttpClient getClient() {
        return client;
    }
}
