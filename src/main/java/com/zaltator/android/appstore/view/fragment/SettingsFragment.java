/*
 * Settings list page that loads its data with AppManager.loadSettings and reads it back from
 * AppInfoManager under mDataType. A menu click goes to the base class first and then to
 * handleItemClick, where any exception is logged rather than thrown. An item with an intent just
 * starts that intent. Otherwise the item id picks the action: four ids flip a boolean setting and
 * refresh the list, one asks before clearing the cache on a background thread, one checks for an
 * app update with a progress dialog and a timeout, and one counts quick taps to open a password
 * dialog that switches servers and ends the process. Ids that match no case do nothing.
 */
package com.zaltator.android.appstore.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.SelfUpgradeChecker;
import com.zaltator.android.appstore.manager.SettingsManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.MenuConfig;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.ApiSigner;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.dialog.DialogHelper;
import com.zaltator.android.appstore.view.dialog.ProgressDialog2;

import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsFragment extends MainListFragment {

    /**
     * These two fields count quick taps on item 13: a tap within 300 ms of the previous one raises
     * clickCount, and a slower tap resets it to 0.
     */
    private long lastClickTime;
    private int clickCount;

    @Override
    protected void loadData() {
        Log.e("SettingsFragment", "loadData : mDataType = " + mDataType);
        // The load starts before showLoading, and the results come back through dataCallback.
        AppManager.getInstance().loadSettings(mDataType, dataCallback);
        showLoading();
    }

    @Override
    protected Object getDatas() {
        Log.e("SettingsFragment", "getDatas : mDataType = " + mDataType);
        return AppInfoManager.getInstance().getModules(mDataType);
    }

    @Override
    protected void initExtraViews() {

    }

    @Override
    public void onMenuItemClick(MenuConfig.MenuItem2 menuItem2) {
        super.onMenuItemClick(menuItem2);
        // Exceptions from any item action are caught and logged, so a failing action does not
        // propagate out of the click.
        try {
            handleItemClick(menuItem2);
        } catch (Exception e) {
            Log.e("SettingsFragment", "SettingsFragment", e);
        }

    }

    private void handleItemClick(MenuConfig.MenuItem2 menuItem2) {
        // An intent on the item takes priority over its id.
        if (menuItem2.intent != null) {
            getActivity().startActivity(menuItem2.intent);
        } else {
            switch (menuItem2.id) {
                case 4: {
                    // Each toggle reads the current value, stores the opposite under the item's
                    // prefsKey and copies it into checkValue so the list redraws; this only stays
                    // consistent while prefsKey names the setting that the getter reads. Ids 10,
                    // 61 and 12 follow the same pattern.
                    boolean checked = SettingsManager.getInstance().isDeleteInstalledApk();
                    SettingsManager.getInstance().putSetting(menuItem2.prefsKey, !checked);
                    menuItem2.checkValue = !checked;
                    adapter.notifyDataSetChanged();
                }
                break;

                case 10: {
                    boolean checked = SettingsManager.getInstance().isWlanAutoUpgrade();
                    SettingsManager.getInstance().putSetting(menuItem2.prefsKey, !checked);
                    menuItem2.checkValue = !checked;
                    adapter.notifyDataSetChanged();
                }
                break;

                case 61: {
                    boolean checked = SettingsManager.getInstance().isDownloadNotification();
                    SettingsManager.getInstance().putSetting(menuItem2.prefsKey, !checked);
                    menuItem2.checkValue = !checked;
                    adapter.notifyDataSetChanged();
                }
                break;

                case 5: {
                    DialogHelper.showConfirmDialog(getActivity(), getResources().getString(R.string.as_settings_clearcache_title),
                            getResources().getString(R.string.as_settings_clearcache_content),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only the positive button clears the cache; the other buttons
                                    // just close the dialog.
                                    switch (i) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // clearCache runs on its own named thread, so the
                                            // click handler returns without waiting for it.
                                            new Thread("as_clear_cache") {
                                                @Override
                                                public void run() {
                                                    SettingsManager.getInstance().clearCache();
                                                }
                                            }.start();
                                            break;
                                    }
                                }
                            });
                }
                break;

                case 12: {
                    boolean checked = SettingsManager.getInstance().isAppstoreAutoUpgrade();
                    SettingsManager.getInstance().putSetting(menuItem2.prefsKey, !checked);
                    menuItem2.checkValue = !checked;
                    adapter.notifyDataSetChanged();
                }
                break;
                case 13: {
                    // This check runs before the tap is counted: the first tap resets the count to
                    // 0, taps 2 to 9 each within 300 ms raise it to 8, and the tenth tap opens the
                    // dialog however late it comes.
                    if (clickCount > 7) {
                        LinearLayout linearLayout = new LinearLayout(getActivity());
                        int padding = getResources().getDimensionPixelOffset(R.dimen.dp12);
                        linearLayout.setPadding(padding, padding, padding, padding);

                        final EditText input = new EditText(getActivity());
                        linearLayout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        input.setHint("请输入切换密码");
                        input.setBackgroundResource(R.drawable.as_edit_text_bg);

                        new AlertDialog
                                .Builder(getActivity())
                                .setIcon(R.drawable.ic_launcher)
                                .setTitle("切换服务器")
                                .setCancelable(false)
                                .setView(linearLayout)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        String pwdStr = input.getText().toString().trim();
                                        // The trimmed input is hashed with ApiSigner.md5 and
                                        // compared, ignoring case, with two string resources; a
                                        // match with either one is accepted.
                                        String encode = ApiSigner.md5(pwdStr).toLowerCase();

                                        if (encode.equalsIgnoreCase(getResources().getString(R.string.switch_server_password)) ||
                                                encode.equalsIgnoreCase(getResources().getString(R.string.switch_server_password2))) {
                                            int flag = PreferencesCenter.getInstance().getPreferences().getInt("switch_server", -1);//原state
                                            if (flag == -1) {//没有保存过
                                                // With no stored choice, the current state comes
                                                // from comparing the server URL with the official
                                                // host: equal gives 1, otherwise 0.
                                                String url = ServerProtocol.getInstance().getServerUrl2();
                                                boolean isOnline = getString(R.string.appstore_url_host_official).equals(url);

                                                flag = isOnline ? 1 : 0;
                                            }
                                            //更新操作，如果直接服务器地址，需要主动销毁重启
                                            PreferencesCenter.getInstance().getPreferences().edit().putInt("switch_server", flag == 0 ? 1 : 0).commit();

                                            // The stored value was just inverted, so flag 0 here
                                            // means the switch went to 1, and the toast names the
                                            // official server; commit writes to disk
                                            // synchronously, before the process ends.
                                            Toast.makeText(AppStoreWrapper.getInstance().getApplicationContext(), "已切换到" + (flag == 0 ? "正式" : "测试") + "服务器，请重新打开示例市场", Toast.LENGTH_LONG).show();

                                            // The one-second delay gives the toast time to appear
                                            // before all tracked activities are finished and the
                                            // process exits.
                                            AppStoreUtils.postToMainThreadDelayed(() -> {
                                                ActivityTracker.finishAll();
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                                System.exit(0);
                                            }, 1000);

                                        } else {
                                            Toast.makeText(AppStoreWrapper.getInstance().getApplicationContext(), "密码错误", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();

                        // Opening the dialog resets both counters, so ten taps are needed again to
                        // reopen it.
                        clickCount = 0;
                        lastClickTime = 0;
                        return;
                    }

                    if (System.currentTimeMillis() - lastClickTime < 300) {
                        clickCount++;
                    } else {
                        clickCount = 0;
                    }
                    lastClickTime = System.currentTimeMillis();
                    Log.e("SettingsFragment", "mMultiClickAppVersionCounter : " + clickCount);
                }
                break;
                case 14: {
                    // Without a network, no check starts and no dialog is shown.
                    if (!NetworkMonitor.getInstance().isNetworkConnected()) {
                        Toast.makeText(AppStoreWrapper.getInstance().getApplicationContext(), R.string.as_check_network_prompt, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final ProgressDialog2 progressDialog = ProgressDialog2.show(getActivity(), getString(R.string.settings_check_version), getString(R.string.as_upgrade_checking));
                    // responded records whether either callback ran, so the five-second fallback
                    // below only acts when the checker never answered.
                    final AtomicBoolean responded = new AtomicBoolean(false);
                    SelfUpgradeChecker.getInstance().checkUpdate(new SelfUpgradeChecker.UpgradeCallback() {

                        @Override
                        public void onSuccess(final AppInfo remote) {
                            responded.set(true);
                            // The prompt is shown whenever remote.vercode differs from the
                            // installed version code.
                            if (remote != null && remote.vercode != AppStoreWrapper.getInstance().getAppVersionCode()) {
                                // The progress dialog closes at 500 ms and the prompt appears at
                                // 900 ms, so the prompt comes after the dialog is gone.
                                AppStoreUtils.postToMainThreadDelayed( () -> {
                                    progressDialog.dismiss();
                                },500);
                                AppStoreUtils.postToMainThreadDelayed( () -> {
                                    SelfUpgradeChecker.getInstance().showPromptDialog(remote);
                                },900);
                            } else {
                                AppStoreUtils.postToMainThreadDelayed( () -> {
                                    progressDialog.dismiss();
                                },500);
                                Toast.makeText(AppStoreWrapper.getInstance().getApplicationContext(),
                                        R.string.as_already_newest, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable, int i, String s) {
                            responded.set(true);
                            // A failed check shows the same already-newest message as a successful
                            // check that finds no update.
                            AppStoreUtils.postToMainThreadDelayed( ()->{
                                progressDialog.dismiss();
                                Toast.makeText(AppStoreWrapper.getInstance().getApplicationContext(), R.string.as_already_newest, Toast.LENGTH_SHORT).show();
                            },500);
                        }

                    }, true);

                    // After five seconds with no callback, if the dialog is still showing on an
                    // attached view, it is closed with the already-newest message.
                    AppStoreUtils.postToMainThreadDelayed( ()->{
                        if (!responded.get() && progressDialog.isShowing() && !isViewDetached()) {
                            progressDialog.dismiss();
                            Toast.makeText(AppStoreWrapper.getInstance().getApplicationContext(), R.string.as_already_newest, Toast.LENGTH_SHORT).show();
                        }
                    },5000);

                }

                break;
            }
        }
    }

    public void setDataType(String mDataType) {
        // The same key is used to load the settings and to read them back, so it must be set
        // before loadData runs.
        this.mDataType = mDataType;
    }

}
