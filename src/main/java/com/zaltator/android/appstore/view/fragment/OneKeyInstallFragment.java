/*
 * Shows a one-key install page: a list of recommended apps, all checked at first, which the user
 * can uncheck before installing them with one tap or skipping. When the view is created, the apps
 * stored under the "OKI" key are used if they are already cached; otherwise they are loaded
 * through AppManager. In both cases loadCallback shows the content, and loadApps builds up to
 * three rows of three checkable apps from the packages that are not installed. selectedApps holds
 * the checked apps and sets the button text. Skipping, installing, a failed load and an empty list
 * all finish the activity.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.SelfUpgradeChecker;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.BaseModule;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.CheckListPopularItemView;
import com.zaltator.android.appstore.view.CheckPopularItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OneKeyInstallFragment extends BaseLoadingFrangment implements View.OnClickListener, CheckPopularItemView.CheckListener {

    /**
     * Starts with every shown app in loadApps, and onCheckedChanged then adds or removes entries.
     */
    private ArrayList<AppInfo> selectedApps = new ArrayList<>();
    private TextView oneKeyButton;
    private TextView skipButton;
    private LinearLayout appContainer;
    /**
     * Serves as the key for the module cache lookup and as the source tag on reported events and
     * downloads.
     */
    private String fromTag = "OKI";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        checkAndLoad();

        // The self-upgrade prompt is marked as displayed while this view exists and cleared again
        // in onDestroyView.
        SelfUpgradeChecker.getInstance().setPromptDisplayed(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        SelfUpgradeChecker.getInstance().setPromptDisplayed(false);
    }

    protected void checkAndLoad() {
        final ArrayList<BaseModule> list = AppInfoManager.getInstance().getModules(fromTag);
        if (list != null && list.size() > 0) {
            // Cached data still goes through the callback, but posted to the main handler, so it
            // runs after onCreateView has returned; reportStatus reads none of the arguments
            // passed here.
            AppStoreUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadCallback.reportStatus("Page", "OKI", 0, 0, true);
                }
            });
        } else {
            AppManager.getInstance().loadOkiPage(loadCallback);
        }
    }

    /**
     * Both methods ignore their arguments: success shows the content and rebuilds from the cache,
     * and failure closes the activity.
     */
    protected StatusCallback loadCallback = new StatusCallback() {
        @Override
        public void reportStatus(String status, String key, int resultCode, int dataSize, boolean hasNext) {
            if (isViewDetached())
                return;

            showContent();

            loadApps();
        }

        @Override
        public void reportFailure(String status, String key, Throwable error, int resultCode, String errMsg) {
            if (isViewDetached())
                return;

            getActivity().finish();
        }
    };

    @Override
    protected View createContentView() {
        View view = inflater.inflate(R.layout.as_fragment_onekey_install, null, false);
        skipButton = (TextView) view.findViewById(R.id.as_skip_btn);
        skipButton.setOnClickListener(this);
        appContainer = (LinearLayout) view.findViewById(R.id.as_app_container);
        oneKeyButton = (TextView) view.findViewById(R.id.as_onekey_btn);
        oneKeyButton.setOnClickListener(this);
        return view;
    }

    protected void loadApps() {
        ArrayList<BaseModule> list = AppInfoManager.getInstance().getModules(fromTag);
        // With nothing stored under the key, the page closes, unless the view is already detached.
        if (list == null || list.size() == 0) {
            if (!isViewDetached())
                getActivity().finish();
            return;
        }
        // Entries with a repeated package and apps that are already installed are dropped, so
        // appList holds only apps that are not on the device.
        ArrayList<AppInfo> appList = filterInstalled(list);

        Log.e("OneKeyInstallFragment", "Av Apps : " + appList.size() + "个");
        List<AppInfo> initApps = new ArrayList<>();

        CheckListPopularItemView itemView;
        // Apps are shown in rows of three, at most three rows: 7 apps give ceil(7/3.0) = 3 rows,
        // and with 11 apps the loop stops after three rows, so the last two are not shown.
        int pageCount = (int) Math.ceil(appList.size() / 3.0);
        for (int i = 0; i < pageCount; i++) {
            if (i >= 3) {//最多加载3个
                break;
            }
            itemView = (CheckListPopularItemView) inflater.inflate(R.layout.zkas_list_item_checkable_populars_layout, null, false);
            itemView.setFrom(fromTag);
            itemView.setBriefMode(true);
            itemView.setClickEventEnable(false);
            // Row i covers indexes 3i up to 3i+3, clamped to the list size; with 7 apps, row 2
            // covers index 6 only.
            int startNum = i * 3;
            int endNum = (i + 1) * 3;
            if (endNum > appList.size()) {
                endNum = appList.size();
            }
            List<AppInfo> pageAppList = AppStoreUtils.subAppInfoList(appList, startNum, endNum);
            // Every app starts checked, which matches selectedApps being filled with all shown
            // apps below; the flag list always has three entries, even for a short last row.
            itemView.setData(pageAppList, Arrays.asList(new Boolean[]{true, true, true}));
            itemView.setOnCheckedChangeListener(this);
            appContainer.addView(itemView);
            initApps.addAll(pageAppList);
            if (pageAppList != null) {
                for (AppInfo appInfo : pageAppList) {
                    DataCollectHelper.reportExplodeApp(appInfo, fromTag, null);
                }
            }

        }

        // selectedApps is reset to exactly the apps shown, so a repeated pass keeps no entries
        // from an earlier one.
        selectedApps.clear();
        selectedApps.addAll(initApps);
        refreshButtonText();

        // If filtering left nothing, there is nothing to install and the page closes.
        if (selectedApps.isEmpty() && !isViewDetached()) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.as_skip_btn) {
            getActivity().finish();
        } else if (id == R.id.as_onekey_btn) {
            // With nothing checked, the button shows the go-home label and only closes the page.
            if (selectedApps.isEmpty()) {
                getActivity().finish();
                return;
            }

            for (AppInfo appInfo : selectedApps) {
                //需要下载的统计点击
                if (appInfo.flag == 0) {
                    DataCollectHelper.reportDownloadClickFrom(appInfo, "p", fromTag, null);
                }
            }
            // On a mobile connection, nothing is downloaded here: the checked apps with flag 0 are
            // written as one JSON array under onekey_install_download_tasks, and a data-traffic
            // tip is shown.
            if (NetworkMonitor.getInstance().isMobileConnected()) {
                boolean needAddJoin = false;
                // The array is built by hand with a comma before each entry after the first, so
                // two matching apps give [a,b], where each entry is toJSON(true) output, and no
                // matches give [].
                String appJsonListStr = "[";
                for (AppInfo info : selectedApps) {
                    if (info.flag == 0) {
                        if (needAddJoin) {
                            appJsonListStr += ",";
                        }
                        appJsonListStr += info.toJSON(true);
                        needAddJoin = true;
                    }
                }
                appJsonListStr += "]";
                PreferencesCenter.getInstance().getPreferences().edit().putString("onekey_install_download_tasks", appJsonListStr).apply();
                Toast.makeText(getContext(), getResources().getString(R.string.onekey_install_datatraffic_tip, selectedApps.size()), Toast.LENGTH_LONG).show();
            } else {
                // Otherwise downloads start at once for apps with flag 0 or 1; apps with other
                // flags are skipped but still counted in the toast.
                for (AppInfo app : selectedApps) {
                    if (app.flag == 0 || app.flag == 1) {
                        AppManager.getInstance().startDownloadApp(app, fromTag, "p");
                    }
                }
                Toast.makeText(getContext(), getResources().getString(R.string.onekey_install_submit_tip, selectedApps.size()), Toast.LENGTH_SHORT).show();
            }
            getActivity().finish();
        }
    }

    @Override
    public void onCheckedChanged(View itemView, AppInfo ai, boolean isChecked) {
        Log.e("OneKeyInstallFragment", "onCheckedChanged : " + ai.name + ", isChecked = " + isChecked);
        if (ai == null)
            return;
        if (isChecked) {
            // contains is checked first so that rechecking an app does not add it twice.
            if (!selectedApps.contains(ai)) {
                selectedApps.add(ai);
            }
        } else
            selectedApps.remove(ai);
        refreshButtonText();
    }

    private void refreshButtonText() {
        // getResources needs an attached host, so the text is left alone when the fragment is not
        // added.
        if (!isAdded())
            return;

        // The label shows the number of checked apps, or the go-home label when none are checked,
        // which matches the click handler closing the page in that case.
        if (selectedApps.size() > 0)
            oneKeyButton.setText(getResources().getString(R.string.onekey_install_apps, selectedApps.size()));
        else
            oneKeyButton.setText(getResources().getString(R.string.as_go_home));
    }

    /**
     * Static and independent of fragment state; it always returns a new list, empty for null or
     * empty input.
     */
    public static ArrayList<AppInfo> filterInstalled(ArrayList<BaseModule> list) {
        ArrayList<AppInfo> retList = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return retList;
        }
        ArrayList<String> pkgList = new ArrayList<>();
        // Keeps only AppInfo entries and only the first one for each package name.
        for (BaseModule baseModule : list) {
            if (baseModule instanceof AppInfo) {
                AppInfo appInfo = (AppInfo) baseModule;
                if (!pkgList.contains(appInfo.pkg)) {
                    retList.add(appInfo);
                    pkgList.add(appInfo.pkg);
                }
            }
        }
        List<PackageInfo> pkgs = AppStoreWrapper.getInstance().getInstalledPackages2();
        // Each kept app whose package is installed is removed, and j steps back after a removal so
        // the element that shifts into slot j is still checked.
        for (int i = 0; i < pkgs.size(); i++) {
            String pkg = pkgs.get(i).packageName;
            for (int j = 0; j < retList.size(); j++) {
                if (pkg.equals(retList.get(j).pkg)) {//将本地已有的App过滤掉，剩下都是需要下载的App
                    retList.remove(j--);
                }
            }
        }
        return retList;
    }
}
