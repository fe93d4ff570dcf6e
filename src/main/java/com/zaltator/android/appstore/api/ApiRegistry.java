package com.zaltator.android.appstore.api;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers who asked to follow an app's download and install, by package name. AppManager tells
 * them: 1 download done, 4 install started, 2 install ended.
 */
public class ApiRegistry {

    public interface StatusListener {
        void onStatusChanged(String pkg, int status);
    }

    public static final ConcurrentHashMap<String, StatusListener> listeners = new ConcurrentHashMap<>();
}
