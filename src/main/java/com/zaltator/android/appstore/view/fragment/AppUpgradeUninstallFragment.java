/*
 * A fragment that shows one of four list screens, picked by setMode before its view is created:
 * apps with an upgrade available plus an upgrade-all bar, the saved upgrade history grouped by
 * date, installed apps with multi-select batch uninstall, or the signed-in account's install
 * records with an edit-and-delete mode. onCreateView builds one shared layout and adapter, then
 * setupByMode loads that screen's data and registers its listeners, which onDestroyView removes
 * under the same mode test. refreshViews switches the list, the empty view and the bottom bar for
 * the current mode. The inner adapter flattens each data set into typed ListEntryItem rows. Batch
 * uninstall either removes packages on a background thread while a timed progress dialog counts
 * package-removal broadcasts, or opens the system uninstall screen one queued package at a time,
 * moving on from onResume.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager.AccountChangeListener;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.AppInfoManager.AppInfoObserver;
import com.zaltator.android.appstore.model.LocalApp;
import com.zaltator.android.appstore.model.UpgradeHistory;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.ActionBarView;
import com.zaltator.android.appstore.view.ActionBarView.ActionBarListener;
import com.zaltator.android.appstore.view.ActionBarView.ActionBarMenuItem;
import com.zaltator.android.appstore.view.ActionBarView.ActionBarProvider;
import com.zaltator.android.appstore.view.CheckPopularItemView.CheckListener;
import com.zaltator.android.appstore.view.LargeInstallButton.InstallCallback;
import com.zaltator.android.appstore.view.ListAdapterBase;
import com.zaltator.android.appstore.view.ListAppItemView;
import com.zaltator.android.appstore.view.ListMainItemView;
import com.zaltator.android.appstore.view.WaitingView;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.dialog.DialogHelper;
import com.zaltator.android.appstore.view.dialog.ProgressDialog2;
import com.zaltator.android.appstore.view.fragment.MainListFragment.MainListAdapter.ListEntryItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppUpgradeUninstallFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, AbsListView.OnScrollListener, AccountChangeListener, ActionBarListener, CheckListener {

    private static final String TAG = "AppUpgradeUninstallFragment";
    private static final String KEY_UPGRADE_HISTORY = "upgrade_history"; // 保存升级历史的Key

    // 页面模式
    private static final int MODE_UPGRADE = 1;
    private static final int MODE_UPDATE_HISTORY = 2;
    private static final int MODE_UNINSTALL = 3;
    private static final int MODE_LOCAL_RECORDS = 4;

    // 列表项类型
    private static final int VIEW_TYPE_NONE = -1;
    /**
     * Row types 0 to 4 index the adapter's five recycled view types. VIEW_TYPE_NONE is -1, which
     * ListView treats as an ignored view type; the adapter returns it for positions past the end.
     */
    private static final int VIEW_TYPE_APP_ITEM = 0;
    private static final int VIEW_TYPE_GROUP = 1;
    private static final int VIEW_TYPE_UPGRADE_HISTORY_ITEM = 2;
    private static final int VIEW_TYPE_UNINSTALL_APP_ITEM = 3;
    private static final int VIEW_TYPE_INSTALL_RECORD_APP_ITEM = 4;

    /**
     * Supplied through setActionBarProvider; while it is null, updateActionBarMenu does nothing.
     */
    private ActionBarProvider actionBarProvider;
    /**
     * Created in onCreateView before setupByMode runs, because every setup path pushes its rows
     * into it.
     */
    private AppUpgradeAdapter adapter;

    /**
     * Shown in place of the list when the current mode has nothing to show; its image and text are
     * set per mode in refreshViews.
     */
    private View emptyLayout;
    private TextView emptyText;
    private ImageView emptyImage; // 记录列表空的提示图片
    /**
     * Bottom bar whose single button means upgrade all, uninstall the selected apps, or log in,
     * depending on the mode.
     */
    private View onekeyArea;
    private TextView onekeyButton;

    /**
     * Stays false while an installed-app scan runs, so the "no apps" prompt never flashes before
     * the first scan result arrives.
     */
    private boolean uninstallLoaded;
    private ListView listView;

    /**
     * Read once by setupByMode and again by onDestroyView, so it has to be set before the view is
     * created and left unchanged until the view is destroyed.
     */
    private int mode;

    /**
     * Visible while the one-at-a-time uninstall queue is running; refreshViews sets it from the
     * uninstalling flag in every mode.
     */
    private View maskView;
    private WaitingView loadingView;

    /**
     * Size last pushed to the adapter by the upgrade observer. The adapter is rebuilt only when a
     * new list has a different size.
     */
    private int lastUpgradeCount;

    /**
     * Replaced wholesale by the data observer rather than changed in place, which is why it is not
     * final.
     */
    private ArrayList<AppInfo> upgradeList = new ArrayList<>();
    /**
     * Installed apps shown in uninstall mode. It is refilled by each scan, and the package-removal
     * broadcast drops single entries from it.
     */
    private final ArrayList<LocalApp> uninstallList = new ArrayList<>();
    /**
     * Package names currently checked. It drives the button label and, during a silent batch, the
     * progress count: each removal broadcast shrinks it.
     */
    private final ArrayList<String> selectedUninstallPkgs = new ArrayList<>(); // 勾选批量卸载的列表
    /**
     * Queue for the one-screen-at-a-time uninstall path. uninstallNextApp pops its head, and a
     * removal broadcast drops a package that has already gone.
     */
    private final ArrayList<String> pendingUninstallPkgs = new ArrayList<>(); // 等待卸载的列表
    /**
     * Set while a scan is pending, so setupUninstallModule does not start a second AsyncTask on
     * top of it.
     */
    private final AtomicBoolean loadingUninstall = new AtomicBoolean(false);

    /**
     * True while the sequential queue still has packages to hand to the system screen.
     */
    private boolean uninstalling;

    /**
     * These three fields belong to a silent batch. The start time comes from elapsedRealtime, the
     * timeout is 3000 ms per selected package, and the total is the selection size at the start,
     * used for the "n/total" progress text. All three are reset to 0 when the batch ends or fails.
     */
    private long uninstallStartTime; // 单位ms
    private long uninstallTimeout; // 单位ms
    private int uninstallTotal;

    /**
     * Shared by silent uninstall and record deletion. A null value means no dialog is showing, and
     * updateUninstallProgress returns early on null.
     */
    private ProgressDialog2 progressDialog;
    /**
     * Registered only in upgrade mode, but onDestroyView unregisters it in every mode, so it may
     * still be null there.
     */
    private AppInfoObserver dataObserver;
    /**
     * Date string to the histories saved on that date, ordered by the comparator built in
     * setupUpdateHistoryModule.
     */
    private TreeMap<String, ArrayList<UpgradeHistory>> historyMap;
    private Handler handler;

    /**
     * Passed to every bound item view through setFrom.
     */
    private String from;

    public void setFrom(String from) {
        this.from = from;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.zkas_download_update_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.upgradeList);
        listView.setOnScrollListener(this);
        adapter = new AppUpgradeAdapter(getActivity());
        listView.setAdapter(adapter);

        maskView = view.findViewById(R.id.disable_mask);
        loadingView = (WaitingView) view.findViewById(R.id.as_loading_wait);

        emptyLayout = view.findViewById(R.id.notask_nonetlayout);
        emptyImage = (ImageView) view.findViewById(R.id.notask_big);
        emptyText = (TextView) view.findViewById(R.id.no_record_label);
        onekeyArea = view.findViewById(R.id.as_onekey_upgrade_area);
        onekeyButton = (TextView) view.findViewById(R.id.as_onekey_upgrade);
        onekeyButton.setOnClickListener(this);
        handler = new Handler(Looper.getMainLooper());
        // Needs mode and adapter to be in place. refreshViews then shows the initial state, which
        // in uninstall and records mode is the loading state.
        setupByMode();
        refreshViews();
        return view;
    }

    /**
     * Only uninstall mode registers the package receivers, and only records mode joins the account
     * listeners. onDestroyView undoes each of these by testing the same mode.
     */
    private void setupByMode() {
        if (isViewDetached()) {
            return;
        }

        if (mode == MODE_UPGRADE) {
            setupUpgradeModule();
        } else if (mode == MODE_UPDATE_HISTORY) {
            setupUpdateHistoryModule();
        } else if (mode == MODE_UNINSTALL) {
            setupUninstallModule();
            registerPackageReceivers(true);
        } else if (mode == MODE_LOCAL_RECORDS) {
            reloadInstallRecords();
            CloudAccountManager.getInstance().addListener(this);
        }
    }

    private void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.showProgress();
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.stopProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the system uninstall screen moves on to the next queued package. This
        // is the only place that does: it follows every screen, confirmed or cancelled.
        uninstallNextApp();
        refreshViews();
    }

    /**
     * Shows whatever the "900" type already holds in AppInfoManager, registers an observer for
     * later changes to it, and then asks AppManager for an asynchronous upgrade check whose result
     * arrives through that observer.
     */
    private void setupUpgradeModule() {
        Log.e(TAG, "setupUpgradeModule");
        // A null cache becomes an empty list, so refreshViews and getTotalUpgradeSize can use it
        // without null checks.
        upgradeList = AppInfoManager.getInstance().getAppInfos("900");
        if (upgradeList == null) {
            upgradeList = new ArrayList<>();
        }
        adapter.setUpgradeItems(upgradeList);
        dataObserver = new AppInfoObserver() {
            @Override
            public void onDataChanged(String type) {
                if (isViewDetached()) {
                    return;
                }
                if (type == "900") {
                    upgradeList = AppInfoManager.getInstance().getAppInfos("900");
                    if (upgradeList == null) {
                        upgradeList = new ArrayList<>();
                        lastUpgradeCount = 0;
                    }
                    // Example: the cache held 3 apps and a refresh returns 5, so the rows are
                    // rebuilt and 5 is stored. Another refresh that returns 5 changes nothing,
                    // even if the apps in it differ.
                    if (upgradeList != null && lastUpgradeCount != upgradeList.size()) {
                        adapter.setUpgradeItems(upgradeList);
                        refreshViews();
                        lastUpgradeCount = upgradeList.size();
                    }
                }
            }
        };
        // The observer is registered before the check starts, so a fast check result is not
        // missed.
        AppInfoManager.getInstance().registerDataObserver(dataObserver);
        AppManager.getInstance().checkUpgradeAsync(true);
    }

    /**
     * Rebuilds historyMap from the JSON history saved under KEY_UPGRADE_HISTORY and hands the
     * grouped map to the adapter. Missing or empty JSON leaves the map empty, and refreshViews
     * then shows the no-history prompt.
     */
    private void setupUpdateHistoryModule() {
        Log.e(TAG, "setupUpdateHistoryModule");
        // Compares keys one character at a time and puts the larger character first, so date keys
        // written in the same format sort newest first. For example, "12" comes before "11"
        // because '2' > '1' at index 1. Only the shared length is compared, so a key that is a
        // prefix of another counts as equal and shares its list.
        historyMap = new TreeMap<>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return this.compareStrings((String) o1, (String) o2);
            }

            public int compareStrings(String s1, String s2) {
                return this.compareChars(s1, s2);
            }

            public int compareChars(String s1, String s2) {
                for (int i = 0; i < s1.length() && i < s2.length(); i++) {
                    if (s1.charAt(i) > s2.charAt(i)) {
                        return -1;
                    } else if (s1.charAt(i) < s2.charAt(i)) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        String historyJson = PreferencesCenter.getInstance().getPreferences().getString(KEY_UPGRADE_HISTORY, null);
        Log.e(TAG, "setupUpdateHistoryModule, historyJson = " + historyJson);
        if (!TextUtils.isEmpty(historyJson)) {
            ArrayList<UpgradeHistory> histories = UpgradeHistory.fromJson(historyJson);
            for (UpgradeHistory history : histories) {
                String date = history.date;
                // The date is the group key, so entries without one are skipped rather than put
                // under a null key.
                if (date == null) {
                    continue;
                }
                // The first history for a date creates its list; later ones with the same key
                // append to it, in JSON order.
                ArrayList<UpgradeHistory> list = historyMap.get(date);
                if (list == null) {
                    list = new ArrayList<>();
                    historyMap.put(date, list);
                }
                list.add(history);
            }
        }
        adapter.setHistoryItems(historyMap);
    }

    /**
     * Scans installed apps on an AsyncTask. It drops apps AppManager no longer reports as
     * installed, replaces uninstallList, and prunes the checked packages down to those still
     * present. It also runs again from refreshRunnable after package broadcasts and after a silent
     * batch ends.
     */
    private void setupUninstallModule() {
        Log.e(TAG, "setupUninstallModule");
        if (loadingUninstall.get()) {
            return;
        }

        new AsyncTask<Void, Void, ArrayList<LocalApp>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
                // onPreExecute runs on the main thread before the scan, so clearing the list here
                // lets refreshViews hide both the list and the empty view while the spinner shows.
                uninstallList.clear();
                uninstallLoaded = false;
                loadingUninstall.set(true);
                refreshViews();
            }

            @Override
            protected ArrayList<LocalApp> doInBackground(Void... params) {
                // 获取用户安装的app
                ArrayList<LocalApp> apps = AppStoreUtils.getAppEntries2();
                if (apps == null) {
                    apps = new ArrayList<>();
                }
                // 过滤已经卸载的app
                for (int i = 0; i < apps.size(); i++) {
                    LocalApp localApp = apps.get(i);
                    AppManager appManager = AppManager.getInstance();
                    boolean isInstalled = appManager.isPackageInstalled(localApp.info.packageName);
                    if (!isInstalled) {
                        // After a removal, the decrement keeps i on the element that moved into
                        // its place. Example: with 3 apps, removing index 1 sets i to 0, and the
                        // loop increment then checks the former index 2.
                        apps.remove(i);
                        --i; // 最小值是0
                        continue;
                    }
                }
                // Cleared on the worker thread as soon as the scan data is ready, before
                // onPostExecute runs.
                loadingUninstall.set(false);
                return apps;
            }

            @Override
            protected void onPostExecute(ArrayList<LocalApp> list) {
                if (isViewDetached()) {
                    return;
                }
                hideLoading();
                uninstallLoaded = true;
                if (list != null) {
                    Log.e(TAG, "setupUninstallModule : list = " + list.size());
                    uninstallList.clear();
                    uninstallList.addAll(list);
                    adapter.setUninstallItems(uninstallList);

                    // 更新勾选的列表
                    Set<String> pkgSet = new HashSet<>(selectedUninstallPkgs);
                    for (String packageName : pkgSet) {
                        boolean exists = false;
                        for (LocalApp localApp : uninstallList) {
                            if (localApp.info.packageName.equals(packageName)) {
                                exists = true;
                            }
                        }
                        if (!exists) { // 不存在则剔除
                            selectedUninstallPkgs.remove(packageName);
                        }
                    }
                }
                refreshViews();
                // Lets an open silent-uninstall dialog update or close against the pruned
                // selection.
                updateUninstallProgress();
            }
        }.execute();
    }

    /**
     * Allows one records request at a time; both callbacks clear it. It stops onScroll from
     * stacking page requests.
     */
    private boolean loadingInstallRecords;

    // 当登录状态改变的时候重新拉取installRecords
    private void reloadInstallRecords() {
        // 清楚缓存的数据
        clearInstallRecordCache();
        showLoading();
        // installRecords为null表示记录尚未加载完成
        installRecords = null;
        refreshViews();
        // If a request is already in flight, this returns at once, and that request's callback
        // fills the cleared list.
        loadInstallRecords();
    }

    /**
     * Requests more install records from AppManager. On success, it replaces installRecords with
     * the whole list cached under the reported type name, not just the new page, and rebinds the
     * adapter.
     */
    private void loadInstallRecords() {
        if (loadingInstallRecords) {
            return;
        }
        loadingInstallRecords = true;
        // 获取已安装app的记录
        AppManager.getInstance().loadInstallRecords(new StatusCallback() {
            @Override
            public void reportStatus(String action, String typeName, int errorCode, int dataPosition, boolean noMoreData) {
                loadingInstallRecords = false;
                // Holds the noMoreData flag; once it is true, onScroll stops asking for more
                // pages.
                recordsLoggedIn = noMoreData;
                if (isViewDetached()) {
                    return;
                }
                ArrayList<AppInfo> records = AppInfoManager.getInstance().getAppInfos(typeName);
                if (records == null) {
                    records = new ArrayList<>();
                }
                installRecords = records;
                adapter.setRecordItems(records);
                hideLoading();
                refreshViews();
            }

            @Override
            public void reportFailure(String action, String typeName, Throwable e, int errorCode, String errorString) {
                loadingInstallRecords = false;
                if (isViewDetached()) {
                    return;
                }
                // On failure, an empty list rather than null makes refreshViews show the
                // no-records prompt instead of staying in the loading state.
                installRecords = new ArrayList<>();
                hideLoading();
                refreshViews();
            }
        });
    }

    /**
     * A removal drops the package from the list, the selection and the queue right away. Any other
     * package action, such as an install, starts a full rescan 400 ms later; removing the pending
     * runnable first merges a burst of broadcasts into one rescan.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "action = " + action);
            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // 接收卸载广播
                String pkg = intent.getData().getSchemeSpecificPart();
                for (int i = 0; i < uninstallList.size(); i++) {
                    if (pkg.equals(uninstallList.get(i).info.packageName)) {
                        uninstallList.remove(i);
                        break;
                    }
                }
                // Taking the package out of the selection is what advances a silent batch, since
                // updateUninstallProgress counts done packages as total minus remaining.
                selectedUninstallPkgs.remove(pkg);
                pendingUninstallPkgs.remove(pkg);
                adapter.setUninstallItems(uninstallList);
                updateUninstallProgress();
                refreshViews();
            } else {
                AppStoreUtils.removeMainThreadCallbacks(refreshRunnable);
                AppStoreUtils.postToMainThreadDelayed(refreshRunnable, 400);
            }
        }
    };

    /**
     * Acts only while a silent batch's dialog is open. It ends the batch, resets its counters, and
     * calls confirmBatchUninstall again for whatever is still selected.
     */
    private BroadcastReceiver silentInstallFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "mSilentInstallFailedRec, intent = " + intent);
            if (progressDialog == null) {
                return;
            }
            progressDialog.dismiss();
            progressDialog = null;
            uninstallTotal = 0;
            uninstallStartTime = 0;
            uninstallTimeout = 0;
            confirmBatchUninstall();
        }
    };

    /**
     * The system filter needs the "package" data scheme because package broadcasts carry a package
     * URI. The failure receiver goes through LocalBroadcastManager and is registered only when
     * silent uninstall is possible. Exceptions from either call, such as unregistering a receiver
     * that was never registered, are logged and swallowed.
     */
    private void registerPackageReceivers(boolean register) {
        try {
            if (register) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addDataScheme("package");
                getActivity().registerReceiver(packageReceiver, filter);
                if (AppStoreUtils.canSilentUninstall()) {
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(silentInstallFailedReceiver, new IntentFilter("com.hmdglobal.appstore.lite.SILENT_UNINSTALL_FAILED"));
                }
            } else {
                getActivity().unregisterReceiver(packageReceiver);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(silentInstallFailedReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "AppUpgradeUninstallFragment", e);
        }
    }

    /**
     * Posted with a delay, so it checks the view first; it reruns the installed-app scan.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isViewDetached()) {
                return;
            }
            setupUninstallModule();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppInfoManager.getInstance().unregisterDataObserver(dataObserver);
        if (mode == MODE_UNINSTALL) {
            registerPackageReceivers(false);
        } else if (mode == MODE_LOCAL_RECORDS) {
            CloudAccountManager.getInstance().removeListener(this);
        }
    }

    /**
     * Records are cached per account under the type name plus the account, so this clears only the
     * current account's cache and passes 0 to addTypePage for the same key before a reload.
     */
    private void clearInstallRecordCache() {
        String recordName = INSTALL_RECORDS_TYPENAME + CloudAccountManager.getInstance().getAccount();
        AppInfoManager.getInstance().clearAppInfos(recordName);
        AppInfoManager.getInstance().addTypePage(recordName, 0);
    }

    /**
     * Call before the view is created; setupByMode reads it only once, from onCreateView.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns until onCreateView has found the views, so calls made earlier, such as observer
     * callbacks, do nothing. Otherwise it sets list, empty-view and bottom-bar visibility for the
     * current mode, then shows or hides the mask.
     */
    private void refreshViews() {
        if (listView == null || onekeyArea == null || onekeyButton == null || emptyLayout == null) {
            return;
        }
        if (mode == MODE_UPGRADE) {
            final int size = upgradeList != null ? upgradeList.size() : 0;
            if (size == 0) {
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                onekeyArea.setVisibility(View.GONE);
                emptyText.setText(R.string.no_upgrade_prompt);
            } else {
                listView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                onekeyArea.setVisibility(View.VISIBLE);
                // The label includes the summed download size of every listed upgrade.
                onekeyButton.setText(getResources().getString(R.string.upgrade_all_need_size, getTotalUpgradeSize()));
            }
        } else if (mode == MODE_UPDATE_HISTORY) {
            final int size = historyMap != null ? historyMap.size() : 0;
            if (size == 0) {
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.no_upgrade_history_prompt);
            } else {
                listView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
            }
            // History mode has no bottom bar, so the list's bottom margin is set to 0.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            params.bottomMargin = 0;
            listView.setLayoutParams(listView.getLayoutParams());
            onekeyArea.setVisibility(View.GONE);
        } else if (mode == MODE_UNINSTALL) {
            // The label shows the selected count, and the button is disabled while nothing is
            // checked.
            onekeyButton.setText(getResources().getString(R.string.onekey_uninstall_submit, selectedUninstallPkgs.size()));
            onekeyButton.setEnabled(!selectedUninstallPkgs.isEmpty());
            if (uninstallList.isEmpty()) {
                onekeyArea.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                // While a scan runs, uninstallLoaded is false and both views stay hidden, leaving
                // only the spinner.
                emptyLayout.setVisibility(uninstallLoaded ? View.VISIBLE : View.GONE);
                emptyText.setText(R.string.no_uninstall_apps_prompt);
            } else {
                onekeyArea.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        } else if (mode == MODE_LOCAL_RECORDS) {
            adjustListPadding();
            // When logged out, the bottom button becomes a login prompt; onClick launches login
            // for it in this mode.
            if (!CloudAccountManager.getInstance().isLoggedIn()) {
                onekeyArea.setVisibility(View.VISIBLE);
                onekeyButton.setText(R.string.as_account_login_tip);

                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyImage.setImageResource(R.drawable.as_ic_account_login);
                emptyText.setText(R.string.no_install_records_not_login);
                return;
            }
            onekeyArea.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            // A null installRecords means the first load has not returned yet, so the list and the
            // empty view are both hidden.
            if (installRecords != null) {
                if (installRecords.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    onekeyArea.setVisibility(View.GONE);
                    emptyText.setText(R.string.no_install_records_prompt);
                    emptyImage.setImageResource(R.drawable.as_empty_record);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    emptyLayout.setVisibility(View.GONE);
                }
            } else {
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
            }
        }

        if (uninstalling) {
            showMaskView();
        } else {
            hideMaskView();
        }
    }

    /**
     * Sets the list's bottom margin and bottom padding to 0 for the records screen.
     */
    private void adjustListPadding() {
        if (listView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            layoutParams.bottomMargin = 0;
        }
        listView.setPadding(listView.getLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
    }

    /**
     * Ends a silent batch when every selected package has gone or the timeout has passed;
     * otherwise it shows the current step. Example: total 4 with 3 still selected gives 4-3+1 =
     * "2/4". On finish, the toast reports uninstallTotal, the count started with, and a rescan is
     * queued for 400 ms later. It is called by the removal receiver, by each scan and by the
     * timeout runnable.
     */
    private void updateUninstallProgress() {
        if (progressDialog == null) {
            return;
        }
        Log.e(TAG, "updateUninstallProgress : mSelectedUninstallList = " + selectedUninstallPkgs.size() + ", mMaxUninstallTimeout = " + uninstallTimeout);
        if (selectedUninstallPkgs.isEmpty() || SystemClock.elapsedRealtime() - uninstallStartTime >= uninstallTimeout) {
            Toast.makeText(getActivity(), getString(R.string.as_uninstall_success_tip, uninstallTotal), Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            progressDialog = null;
            uninstallTimeout = 0;
            uninstallTotal = 0;
            uninstallStartTime = 0;
            AppStoreUtils.removeMainThreadCallbacks(refreshRunnable);
            AppStoreUtils.postToMainThreadDelayed(refreshRunnable, 400);
        } else if (!selectedUninstallPkgs.isEmpty()) {
            progressDialog.setMessage(AppStoreApplication.getInstance().getString(R.string.as_uninstalling_tip, uninstallTotal - selectedUninstallPkgs.size() + 1 + "/" + uninstallTotal));
        }
    }

    // 获取可升级app的总大小
    private String getTotalUpgradeSize() {
        if (upgradeList == null) {
            return "";
        }
        long total = 0l;
        for (int i = 0; i < upgradeList.size(); i++) {
            try {
                total += Integer.valueOf(upgradeList.get(i).size);
            } catch (Exception e) {
            }
        }
        return ListMainItemView.formatSize(String.valueOf(total));
    }

    @Override
    public void onClick(View v) {
        // Repeated fast taps are dropped, so one tap cannot start two batches.
        if (AppStoreUtils.isRapidClick()) {
            Log.d(TAG, "user click too fast, ignore the click!");
            return;
        }
        if (v == onekeyButton) {
            if (mode == MODE_UPGRADE) {
                // requestInstall receives this callback, and onInstall queues a download for each
                // listed app whose flag is not 4, then reports how many were queued.
                InstallCallback callback = new InstallCallback() {
                    @Override
                    public void onInstall() {
                        int submitted = 0;
                        for (int i = 0; i < upgradeList.size(); i++) {
                            AppInfo appInfo = upgradeList.get(i);
                            if (appInfo.flag != 4) {
                                AppManager.getInstance().startDownloadApp(appInfo, "6-7", "m-upt");
                                submitted++;
                            }
                        }
                        Toast.makeText(getContext(), getResources().getString(R.string.onekey_install_submit_tip, submitted), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onReset() {

                    }
                };
                DownloadManager.getInstance().requestInstall(callback);
            } else if (mode == MODE_UNINSTALL) {
                if (selectedUninstallPkgs.size() == 0) {
                    Toast.makeText(getContext(), getResources().getString(R.string.onekey_uninstall_empty_hint), Toast.LENGTH_SHORT).show();
                    return;
                }
                // 批量卸载
                confirmBatchUninstall();
            } else if (mode == MODE_LOCAL_RECORDS) {
                if (!CloudAccountManager.getInstance().isLoggedIn()) {
                    CloudAccountManager.getInstance().launchLoginActivity();
                }
            }
        }
    }

    /**
     * A long press on a record row outside edit mode checks that row first, then enters edit mode.
     * Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        Log.e(TAG, "onLongClick");
        if (mode == MODE_LOCAL_RECORDS && !editMode) {
            final AppInfo appInfo = ((ListAppItemView) v).getAppInfo();
            if (appInfo != null) {
                selectedRecords.add(appInfo);
            }
            enterEditMode();
        }
        return false;
    }

    private void confirmBatchUninstall() {
        // There are two paths. With silent uninstall, every package is removed from a background
        // thread under a timeout. Without it, the system uninstall screen is opened for one
        // package at a time. The next package starts on onResume, after each system screen.
        if (AppStoreUtils.canSilentUninstall()) {
            // The batch starts only when the user confirms; cancel does nothing.
            DialogHelper.showDialog(ActivityTracker.getTopActivity(), getString(R.string.as_cancel), getString(R.string.as_ok), getString(R.string.prompt), getString(R.string.batch_uninstall_prompt, selectedUninstallPkgs.size()), null, null, null, () -> {
                uninstallTotal = selectedUninstallPkgs.size();
                uninstallStartTime = SystemClock.elapsedRealtime();
                // Example: 4 selected packages give a 12000 ms limit.
                uninstallTimeout = 3000L * selectedUninstallPkgs.size();
                progressDialog = ProgressDialog2.show(getActivity(), getString(R.string.settings_uninstall), getString(R.string.as_uninstalling_tip, "1" + "/" + uninstallTotal));
                // 超时后强制结束卸载进度
                AppStoreUtils.postToMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Uninstall timeout, force dismiss");
                        updateUninstallProgress();
                    }
                }, uninstallTimeout);
                // A snapshot, because the removal receiver shrinks selectedUninstallPkgs on the
                // main thread while this thread iterates.
                final ArrayList<String> uninstallPkgs = new ArrayList<>(selectedUninstallPkgs);
                new Thread() {

                    @Override
                    public void run() {
                        for (int i = 0; i < uninstallPkgs.size(); i++) {
                            String pkg = uninstallPkgs.get(i);
                            AppStoreUtils.uninstallAppSilently(AppStoreApplication.getInstance(), pkg);
                        }
                    }
                }.start();
            }, () -> {
            });
        } else {
            // A second tap while the queue is still running is ignored.
            if (uninstalling && pendingUninstallPkgs.size() > 0) {
                return;
            }
            uninstalling = true;
            pendingUninstallPkgs.clear();
            // The queue is copied from the selection; the selection itself shrinks only through
            // removal broadcasts or a rescan.
            pendingUninstallPkgs.addAll(selectedUninstallPkgs);
            showMaskView();
            uninstallNextApp();
        }
    }

    private void showMaskView() {
        maskView.setVisibility(View.VISIBLE);
    }

    private void hideMaskView() {
        maskView.setVisibility(View.GONE);
    }

    // 逐个卸载等待列表中的app
    private void uninstallNextApp() {
        if (!uninstalling) {
            pendingUninstallPkgs.clear();
            return;
        }
        if (pendingUninstallPkgs.size() > 0) {
            String pkg = pendingUninstallPkgs.remove(0);
            Log.e(TAG, "uninstallNextApp, pkg = " + pkg);
            AppStoreUtils.uninstallAppWithActivity(AppStoreApplication.getInstance(), pkg);
        }
        uninstalling = !pendingUninstallPkgs.isEmpty();
        refreshViews();
    }

    /**
     * Uninstall rows are keyed by package name through the AppInfo that convertAppInfo builds, and
     * only the button is updated, not the whole list. Record rows are kept in selectedRecords as
     * AppInfo objects and matched with contains and remove.
     */
    @Override
    public void onCheckedChanged(View group, AppInfo appInfo, boolean checked) {
        if (mode == MODE_UNINSTALL) {
            if (checked) {
                if (!selectedUninstallPkgs.contains(appInfo.pkg)) {
                    selectedUninstallPkgs.add(appInfo.pkg);
                }
            } else {
                selectedUninstallPkgs.remove(appInfo.pkg);
            }
            onekeyButton.setText(getResources().getString(R.string.onekey_uninstall_submit, selectedUninstallPkgs.size()));
            onekeyButton.setEnabled(!selectedUninstallPkgs.isEmpty());
        } else if (mode == MODE_LOCAL_RECORDS) {
            if (checked) {
                if (!selectedRecords.contains(appInfo)) {
                    selectedRecords.add(appInfo);
                }
            } else {
                selectedRecords.remove(appInfo);
            }
        }
    }

    /**
     * Holds one flat list of ListEntryItem rows, each a view type plus its data. Group headers are
     * plain strings, app rows are AppInfo, and uninstall rows are LocalApp.
     */
    public class AppUpgradeAdapter extends ListAdapterBase {
        private Context context;
        protected ArrayList<ListEntryItem> items;
        public AppUpgradeAdapter(Context context) {
            super(context);
            this.context = context;
            this.items = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getViewTypeCount() {
            // Matches the five row-type constants, 0 through 4.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            return (items == null || position >= items.size())
                    ? VIEW_TYPE_NONE
                    : items.get(position).type;
        }

        @Override
        public Object getItem(int position) {
            return (items == null || position >= items.size())
                    ? null
                    : items.get(position).data;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // A recycled view is reused as given, since getItemViewType lets ListView hand back
            // only views of the same type.
            View view = convertView != null
                        ? convertView : createItemView(viewType, parent);
            bindItemView(view, viewType, getItem(position), position);
            return view;
        }

        /**
         * A null or empty list returns without touching the current rows; refreshViews hides the
         * list in that case.
         */
        public void setUpgradeItems(ArrayList<AppInfo> upgradeItems) {
            if (upgradeItems == null || upgradeItems.size() == 0) {
                return;
            }

            // clear previous items
            this.items.clear();

            // set group title
            if (mode == MODE_UPGRADE) {
                // In upgrade mode, a header row with the app count goes first.
                ListEntryItem entryItem = new ListEntryItem();
                entryItem.type = VIEW_TYPE_GROUP;
                entryItem.data = AppUpgradeUninstallFragment.this.getResources().getString(R.string.upgrade_num_title, upgradeItems.size());
                this.items.add(entryItem);
            }

            // set upgrade items
            for (int i = 0; i < upgradeItems.size(); i++) {
                AppInfo appInfo = upgradeItems.get(i);
                ListEntryItem entryItem = new ListEntryItem();
                entryItem.type = VIEW_TYPE_APP_ITEM;
                entryItem.data = appInfo;
                this.items.add(entryItem);
            }
            notifyDataSetChanged();
        }

        /**
         * Adds a header row per date key, then one history row per entry, in the TreeMap's
         * comparator order. A null map clears all rows.
         */
        public void setHistoryItems(Map<String, ArrayList<UpgradeHistory>> historyMap) {
            if (historyMap == null) {
                items.clear();
                notifyDataSetChanged();
                return;
            }

            // clear previous items
            this.items.clear();

            Set<Map.Entry<String, ArrayList<UpgradeHistory>>> entrySet = historyMap.entrySet();
            for (Map.Entry<String, ArrayList<UpgradeHistory>> entry : entrySet) {
                // set group title
                ListEntryItem groupItem = new ListEntryItem();
                groupItem.type = VIEW_TYPE_GROUP;
                groupItem.data = entry.getKey();
                this.items.add(groupItem);

                ArrayList<UpgradeHistory> list = entry.getValue();
                for (UpgradeHistory history : list) {
                    // Each history becomes a minimal AppInfo so it can use the shared item view;
                    // installed histories get flag 2, all others 0.
                    AppInfo appInfo = new AppInfo();
                    appInfo.name = history.name;
                    appInfo.vername = history.version;
                    appInfo.date = history.date;
                    appInfo.upgrade_desc = history.desc;
                    appInfo.pkg = history.packageName;
                    appInfo.flag = history.installed ? 2 : 0;
                    ListEntryItem itemItem = new ListEntryItem();
                    itemItem.type = VIEW_TYPE_UPGRADE_HISTORY_ITEM;
                    itemItem.data = appInfo;
                    this.items.add(itemItem);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces all rows with one uninstall row per LocalApp, in list order; null clears the
         * rows.
         */
        public void setUninstallItems(ArrayList<LocalApp> uninstallItems) {
            if (uninstallItems == null) {
                items.clear();
                notifyDataSetChanged();
                return;
            }

            // clear previous items
            items.clear();

            for (LocalApp localApp : uninstallItems) {
                ListEntryItem entryItem = new ListEntryItem();
                entryItem.type = VIEW_TYPE_UNINSTALL_APP_ITEM;
                entryItem.data = localApp;
                this.items.add(entryItem);
            }

            notifyDataSetChanged();
        }

        /**
         * Replaces all rows with one record row per AppInfo; null clears the rows.
         */
        public void setRecordItems(ArrayList<AppInfo> list){
            if (list == null) {
                items.clear();
                notifyDataSetChanged();
                return;
            }

            // clear previous items
            items.clear();
            for(int i=0; i<list.size(); i++){
                ListEntryItem entryItem = new ListEntryItem();
                entryItem.type = VIEW_TYPE_INSTALL_RECORD_APP_ITEM;
                entryItem.data = list.get(i);
                this.items.add(entryItem);
            }
            notifyDataSetChanged();
        }
        
        /**
         * Group headers are plain TextViews styled in code. All four app row types inflate the
         * same layout, and the fragment receives their check and long-click events. An unknown
         * type returns null.
         */
        public View createItemView(int viewType, ViewGroup parent) {
            View view = null;
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (viewType) {
            case VIEW_TYPE_GROUP:
                TextView groupView = new TextView(AppUpgradeUninstallFragment.this.getContext());
                groupView.setBackgroundColor(AppUpgradeUninstallFragment.this.getResources().getColor(R.color.as_divider_large_bg));
                int padding = AppUpgradeUninstallFragment.this.getResources().getDimensionPixelOffset(R.dimen.dp16);
                int paddingTB = AppUpgradeUninstallFragment.this.getResources().getDimensionPixelOffset(R.dimen.dp4);
                groupView.setPadding(padding, paddingTB, padding, paddingTB);
                groupView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                groupView.setTextColor(AppUpgradeUninstallFragment.this.getResources().getColor(R.color.c757575));
                view = groupView;
                break;
            case VIEW_TYPE_APP_ITEM:
            case VIEW_TYPE_UPGRADE_HISTORY_ITEM:
            case VIEW_TYPE_UNINSTALL_APP_ITEM:
            case VIEW_TYPE_INSTALL_RECORD_APP_ITEM:
                view = inflater.inflate(R.layout.zkas_list_item_universal_upgrade_layout, parent, false);
                ListAppItemView itemView = (ListAppItemView) view;
                itemView.setOnCheckedChangeListener(AppUpgradeUninstallFragment.this);
                itemView.setOnLongClickListener(AppUpgradeUninstallFragment.this);
                break;
            default : break;
            }
            if (view != null) {
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return view;
        }

        /**
         * Skips null items. Edit mode and checked state are applied only to record rows; uninstall
         * rows are converted from LocalApp and checked by package name against the current
         * selection.
         */
        public void bindItemView(View view, int viewType, Object item, int position) {
            if (item == null) {
                return;
            }
            switch (viewType) {
            case VIEW_TYPE_APP_ITEM:
            case VIEW_TYPE_UPGRADE_HISTORY_ITEM:
            case VIEW_TYPE_INSTALL_RECORD_APP_ITEM:
                ListAppItemView appItemView = (ListAppItemView) view;
                appItemView.setViewMode(mode);
                AppInfo appInfo = (AppInfo) item;
                // 只有安装记录才能编辑状态
                if (viewType == VIEW_TYPE_INSTALL_RECORD_APP_ITEM) {
                    appItemView.setEditMode(editMode);
                }
                appItemView.setAppInfo(appInfo);
                appItemView.setFrom(from);
                if (viewType == VIEW_TYPE_INSTALL_RECORD_APP_ITEM) {
                    appItemView.setChecked(selectedRecords.contains(appInfo));
                }
                break;
            case VIEW_TYPE_GROUP:
                TextView tv = (TextView) view;
                tv.setText(String.valueOf(item));
                break;
            case VIEW_TYPE_UNINSTALL_APP_ITEM:
                ListAppItemView uninstallItemView = (ListAppItemView) view;
                uninstallItemView.setViewMode(mode);
                LocalApp localApp = (LocalApp) item;
                uninstallItemView.setAppInfo(localApp.convertAppInfo());
                uninstallItemView.setChecked(selectedUninstallPkgs.contains(localApp.info.packageName));
                uninstallItemView.setFrom(from);
                break;
            default : break;
            }
        }
    }

    /**
     * Fires on every scroll callback while the last row is visible. In records mode with more
     * pages left it posts a load, and loadingInstallRecords stops the posts from stacking
     * requests.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount == totalItemCount && mode == MODE_LOCAL_RECORDS && !recordsLoggedIn) {
            AppStoreUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    loadInstallRecords();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Any login change clears the old account's cached records and loads the new state from the
     * first page.
     */
    @Override
    public void onLoginStateChanged(boolean isLogin, boolean isLoadingProfile) {
        Log.e(TAG, "onLoginStateChange : isLogin = " + isLogin + ", isLoadingProfile = " + isLoadingProfile);
        reloadInstallRecords();
    }

    // 安装记录界面的相关操作
    private static final String INSTALL_RECORDS_TYPENAME = "InstallRecords";
    /**
     * Set only through enterEditMode and exitEditMode; while it is set, record rows show check
     * boxes.
     */
    private boolean editMode; // 编辑模式
    /**
     * Created and added the first time updateActionBarMenu finds an action bar; later calls only
     * toggle it.
     */
    private ActionBarMenuItem deleteMenuItem;

    /**
     * Null while the first load is pending, empty after a failure or when no records exist.
     */
    private ArrayList<AppInfo> installRecords = null; // 已安装的app
    private ArrayList<AppInfo> selectedRecords = new ArrayList<>();
    /**
     * A copy of the selection taken when a delete starts, because exitEditMode clears
     * selectedRecords right after the request is sent.
     */
    private ArrayList<AppInfo> deletingRecords = new ArrayList<>(); // 正在删除的记录, 用于回调后删除UI
    private boolean recordsLoggedIn = false; // 安装记录是否已全部加载

    /**
     * Edit mode counts only on the records screen.
     */
    public boolean isEditMode() {
        return mode == MODE_LOCAL_RECORDS && editMode;
    }

    public void enterEditMode() {
        editMode = true;
        adapter.notifyDataSetChanged();
        updateActionBarMenu(true);
    }

    public void exitEditMode() {
        editMode = false;
        selectedRecords.clear();
        adapter.notifyDataSetChanged();
        updateActionBarMenu(false);
    }

    /**
     * The first call that finds an action bar adds the delete item whatever isVisible is. Later
     * calls change its visibility only if the bar still holds that item.
     */
    private void updateActionBarMenu(boolean isVisible) {
        if (actionBarProvider != null) {
            ActionBarView actionBarView = actionBarProvider.getActionBarView();
            if (actionBarView != null) {
                if (deleteMenuItem == null) {
                    deleteMenuItem = new ActionBarMenuItem(getResources().getDrawable(R.drawable.as_menu_delete));
                    deleteMenuItem.setTitle(getResources().getString(R.string.upgrade_history_title));
                    actionBarView.addMenuItem(deleteMenuItem);
                } else {
                    if (actionBarView.hasMenuItem(deleteMenuItem)) {
                        actionBarView.updateMenuItem(deleteMenuItem, isVisible);
                    }
                }
            }
        }
    }

    /**
     * In upgrade mode, the item opens the upgrade history screen. In records mode, it deletes the
     * checked records after the user confirms.
     */
    @Override
    public void onActionItemSelected(ActionBarMenuItem item) {
        if (mode == MODE_UPGRADE) {
            Intent intent = new Intent(getContext(), GroupActivity.class);
            intent.putExtra("title", getResources().getString(R.string.upgrade_history_title));
            intent.putExtra("type", "upgrade_history");
            startActivity(intent);
        } else if (mode == MODE_LOCAL_RECORDS) {
            if (selectedRecords.isEmpty()) { // 未选择记录时提示
                Toast.makeText(getContext(), R.string.as_delete_install_record_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Note 安装记录的删除
            DialogHelper.showDialog(ActivityTracker.getTopActivity(), getString(R.string.as_cancel), getString(R.string.as_ok), getString(R.string.prompt), getString(R.string.batch_install_record_prompt, selectedRecords.size()), null, null, null, () -> {
                // 显示进度条
                progressDialog = ProgressDialog2.show(getActivity(), null, getString(R.string.as_deleting_install_record));
                // The count is captured now because selectedRecords is cleared before the callback
                // runs.
                final int count = selectedRecords.size();
                deletingRecords.clear();
                deletingRecords.addAll(selectedRecords);
                // 删除的记录
                AppManager.getInstance().deleteInstallRecords(deletingRecords, new StatusCallback() {

                    @Override
                    public void reportStatus(String action, String typeName, int errorCode, int dataPosition, boolean noMoreData) {
                        if (isViewDetached()) {
                            return;
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Toast.makeText(getContext(), getString(R.string.as_delete_install_records_success, count), Toast.LENGTH_SHORT).show();
                        // 获取缓存的记录
                        if (installRecords != null && !installRecords.isEmpty()) {
                            // Each deleted record is removed from both the account's shared cache
                            // and installRecords, so later paging, which rereads the cache, does
                            // not bring it back.
                            for (AppInfo appInfo : deletingRecords) {
                                ArrayList<AppInfo> cachedRecords = AppInfoManager.getInstance().getAppInfos(INSTALL_RECORDS_TYPENAME
                                        + CloudAccountManager.getInstance().getAccount());
                                if (cachedRecords != null) {
                                    cachedRecords.remove(appInfo);
                                }
                                installRecords.remove(appInfo);
                            }
                            adapter.setRecordItems(installRecords);
                        }
                        selectedRecords.clear();
                        deletingRecords.clear();
                        refreshViews();
                    }

                    @Override
                    public void reportFailure(String action, String typeName, Throwable ex, int errorCode, String cause) {
                        if (isViewDetached()) {
                            return;
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Toast.makeText(getContext(), getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
                        selectedRecords.clear();
                        deletingRecords.clear();
                        refreshViews();
                    }
                });
                // Runs as soon as the request is sent, not when it finishes; the callbacks work
                // from deletingRecords for that reason.
                exitEditMode();
            }, () -> exitEditMode());
        }
    }

    public void setActionBarProvider(ActionBarProvider provider) {
        this.actionBarProvider = provider;
    }
}
