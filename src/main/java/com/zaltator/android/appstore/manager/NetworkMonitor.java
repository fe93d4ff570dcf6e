/*
 * Process-wide singleton that answers connectivity queries through the application context's
 * ConnectivityManager. It also holds the listener list that ReceiverCenterDynamic walks when
 * connectivity broadcasts arrive. Every query reads fresh NetworkInfo and nothing is cached. This
 * class only stores listeners; the receiver is what calls them.
 */
package com.zaltator.android.appstore.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltator.android.appstore.AppStoreWrapper;

import java.util.ArrayList;

public class NetworkMonitor {


    /**
     * Public so the broadcast receiver can iterate it directly; addListener and removeListener
     * keep at most one entry per listener, compared with equals.
     */
    public ArrayList<NetworkListener> listeners = new ArrayList<>();
    private static NetworkMonitor instance = null;

    /**
     * Created lazily on first call, and the null check is repeated inside the lock so that two
     * racing callers end up with one instance.
     */
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Reports connected if the active, Wi-Fi or mobile network says so; each NetworkInfo may be
     * null, and a null one counts as not connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppStoreWrapper.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();//获取活动网络连接信息
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean connected = false;
        if (activeNetInfo != null) {
            connected |= activeNetInfo.isConnected();
        }
        if (wifiInfo != null) {
            connected |= wifiInfo.isConnected();
        }
        if (mobileInfo != null) {
            connected |= mobileInfo.isConnected();
        }
        return connected;
    }


    /**
     * Looks only at the mobile network, so it returns false when only Wi-Fi is up.
     */
    public boolean isMobileConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppStoreWrapper.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null) {
            return mobileInfo.isConnected();
        }
        return false;
    }


    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) AppStoreWrapper.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            return wifiInfo.isConnected();
        }
        return false;
    }

    public void addListener(NetworkListener networkListener) {
        if (!listeners.contains(networkListener)) {
            listeners.add(networkListener);
        }
    }

    public void removeListener(NetworkListener networkListener) {
        if (listeners.contains(networkListener)) {
            listeners.remove(networkListener);
        }
    }

    /**
     * ReceiverCenterDynamic calls onNetworkConnected when a Wi-Fi CONNECTED broadcast arrives, and
     * on any connectivity change that leaves Wi-Fi or mobile up; it calls onNetworkDisconnected
     * when neither is connected.
     */
    public interface NetworkListener {
        void onNetworkDisconnected();

        void onNetworkConnected();
    }


}
