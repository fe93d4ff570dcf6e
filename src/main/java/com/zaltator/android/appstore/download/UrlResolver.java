package com.zaltator.android.appstore.download;

import com.zaltator.android.appstore.h5.ServerProtocol;

import java.net.URL;

/**
 * Turns a download URL as the server or a page gives it into the one to fetch: a relative URL is
 * resolved against the store server's host.
 */
public class UrlResolver {

    public static String resolve(String url) throws Exception {
        return new URL(new URL(ServerProtocol.getInstance().getServerUrl2()), url).toString();
    }
}
