/*
 * Shows the "UserSettings" menu list and reloads it whenever the account state changes, a
 * downloading-change local broadcast arrives, or AppInfoManager reports relevant data. All three
 * listeners are registered in onCreate and removed in onDestroy, and each leads to refreshData,
 * which reloads the menu into menuData. App-list updates are debounced through a Handler, while
 * the other triggers reload at once. The menu item with id 9 gets its own launch handling.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.MenuConfig;
import com.zaltator.android.appstore.manager.AppManager;

import java.util.ArrayList;

public class UserFragment extends MainListFragment implements CloudAccountManager.AccountChangeListener {

    private Handler handler;
    /**
     * A single shared instance, so removeCallbacks can cancel a pending post of this exact
     * Runnable.
     */
    private Runnable refreshRunnable = () -> refreshData();

    private AppInfoManager.AppInfoObserver dataObserver = new AppInfoManager.AppInfoObserver() {
        @Override
        public void onDataChanged(String dataFlag) {
            // For "900", only a change in list size schedules a reload. Removing before posting
            // collapses a burst into one refresh 100 ms after the last change: sizes 3, 4 and 5
            // reported within 100 ms cause a single reload.
            if ("900".equals(dataFlag)) {
                ArrayList<AppInfo> list = AppInfoManager.getInstance().getAppInfos(dataFlag);
                if (list != null) {
                    if (lastAppCount != list.size()) {
                        handler.removeCallbacks(refreshRunnable);
                        handler.postDelayed(refreshRunnable, 100);
                        lastAppCount = list.size();
                    }
                }
            } else if ("20000".equals(dataFlag)) {
                // "20000" reloads immediately, without the debounce.
                refreshData();
            }
        }
    };
    /**
     * Starts at 0, so the first non-empty "900" list always triggers a reload, while an empty
     * first list does not.
     */
    private int lastAppCount;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    @Override
    protected float getItemScale(int index) {
        // Every item keeps its full size.
        return 1.0f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it posts to the looper of the thread running fragment callbacks,
        // the main thread.
        handler = new Handler();
        AppInfoManager.getInstance().registerDataObserver(dataObserver);
        CloudAccountManager.getInstance().addListener(this);
        String ACTION_DOWNLOADING_CHANGE = "com.hmdglobal.appstore.ACTION_DOWNLOADING_CHANGE";
        // Registered against the application context and kept until onDestroy, so broadcasts are
        // received for the fragment's whole lifetime, not just while its view exists.
        LocalBroadcastManager.getInstance(AppStoreApplication.getInstance())
                .registerReceiver(downloadReceiver, new IntentFilter(ACTION_DOWNLOADING_CHANGE));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dropping the pending refresh stops a reload from running after the observers are gone.
        handler.removeCallbacks(refreshRunnable);
        AppInfoManager.getInstance().unregisterDataObserver(dataObserver);
        CloudAccountManager.getInstance().removeListener(this);
        LocalBroadcastManager.getInstance(AppStoreApplication.getInstance()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void refreshData() {
        // Resets the scale before reloading the "UserSettings" menu into menuData, whose callback
        // shows the rebuilt menu once the load has finished with it.
        scaleFactor = 1.0F;
        AppManager.getInstance().loadSettings("UserSettings", menuData);
    }

    @Override
    protected void onEmptyState() {

    }

    @Override
    public void handleItemAction(MenuConfig.MenuItem2 menuItem) {
        super.handleItemAction(menuItem);
        // Failures while starting an activity, such as no activity matching the intent, are logged
        // instead of crashing.
        try {
            // Item 9 falls back to the account manager's login intent when it has none, and the
            // intent is stored on the item, so the lookup happens once. When the account manager
            // reports ready, nothing is launched.
            if (menuItem.id == 9) {
                if (menuItem.intent == null) {
                    menuItem.intent = CloudAccountManager.getInstance().getLoginIntent();
                }
                if (CloudAccountManager.getInstance().isReady()) {
                    return;
                }
            }
            if (menuItem.intent != null) {
                getActivity().startActivity(menuItem.intent);
            }
        } catch (Exception e) {
            Log.e("UserFragment", "UserFragment", e);
        }
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn, boolean removed) {
        // Both flags are ignored; any login change rebuilds the menu.
        refreshData();
    }
}
