/*
 * Launcher screen that drives startup: onCreate either shows a consent dialog or, when the stored
 * prompt flag is set, goes straight to the runtime permission check. Once every requested
 * permission is granted it checks for upgrades, may open a splash screen, and schedules messages 0
 * and 2 on the main-thread handler. Message 0 adds the main fragment once, starts activity
 * reporting on a pool thread and queues message 1, which may open a one-key install screen;
 * message 2 retries a self-upgrade check until an activity is tracked as top and no prompt is
 * showing. Denying any permission ends the screen through a dialog. onDestroy removes messages 0
 * and 2 and stops the data collector and the heartbeat reporter.
 */
package com.zaltator.android.appstore;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.datacollect.ActivityDataCollector;
import com.zaltator.android.appstore.datacollect.DataCollectAlarm;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.datacollect.DataCollector;
import com.zaltator.android.appstore.datacollect.umeng.UMWrapper;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.SelfUpgradeChecker;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.BaseModule;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.service.KillNotificationsService;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.BusRegistry;
import com.zaltator.android.appstore.videoplayer.MyVideoPlayer;
import com.zaltator.android.appstore.view.activity.GDTSplashActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.dialog.DialogHelper;
import com.zaltator.android.appstore.view.fragment.MainFragment;
import com.zaltator.android.appstore.view.fragment.OneKeyInstallFragment;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {
    private ViewGroup rootView;
    private ActivityDataCollector dataCollector;
    /**
     * volatile because it is assigned on a pool thread in reportWatchService and read on the main
     * thread in onDestroy.
     */
    private volatile WatchServiceReporter watchServiceReporter;
    /**
     * Counts one-second retries of message 2; the handler gives up once it exceeds 30.
     */
    private int versionCheckRetries = 0;
    /**
     * Makes message 0 add the fragment and start reporting only once even if it arrives again.
     */
    private boolean initialized = false;
    /**
     * Time of the last back press that showed the toast; starting at 0 makes the first press
     * always show it.
     */
    private long lastBackPressTime = 0;

    /**
     * Restarts the service on connect and, posted to the main thread, on disconnect.
     */
    private ServiceConnection killNotificationsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                                       final IBinder service) {
            AppStoreWrapper.getInstance().getApplicationContext().startService(
                    new Intent(MainActivity.this, KillNotificationsService.class));
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            AppStoreUtils.postToMainThread(() ->
                    AppStoreWrapper.getInstance().getApplicationContext().startService(
                            new Intent(MainActivity.this, KillNotificationsService.class)));
        }
    };

    /**
     * Bound to the main looper, so every case runs on the UI thread and may touch fragments.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_SERVICE: {
                    // Message 0 is delayed by 100 ms and can arrive after the activity is
                    // destroyed.
                    if (isDestroyed() == true) {
                        return;
                    }
                    BusRegistry.getInstance().setEnabled(MainActivity.this, true);
                    BusRegistry.getInstance().apply(MainActivity.this);
                    if (!initialized) {
                        addMainFragment();
                        // 上报Activity信息
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                reportWatchService();
                            }
                        });
                        initialized = true;

                        // The one-key install check is queued only after the main fragment has
                        // been added.
                        handler.sendEmptyMessage(1);
                    }

                    break;
                }

                case 1: {
                    // The stored count is incremented only when a non-empty list is evaluated
                    // below, so the check repeats on later launches until that happens.
                    int count = PreferencesCenter.getInstance().getPreferences().getInt("appstore_onekey_install", 0);
                    if (count > 0) {
                        return;
                    }

                    AppManager.getInstance().loadOkiPage(new StatusCallback() {
                        @Override
                        public void reportFailure(String operation, String packageName, Throwable t, int statusCode, String strMsg) {
                            // Failures leave the counter unchanged, so a later launch tries again.
                            if (isDestroyed() == true) {
                                return;
                            }
                        }

                        @Override
                        public void reportStatus(String operation, String packageName, int status, int progress, boolean pagerefresh) {
                            if (isDestroyed() == true) {
                                return;
                            }

                            ArrayList<BaseModule> list = AppInfoManager.getInstance().getModules("OKI");
                            if (list != null && list.size() != 0) {
                                ArrayList<AppInfo> apps = OneKeyInstallFragment.filterInstalled(list);
                                Log.e("AppStoreMainActivity", "loadOnekeyInstall, avaibaleApps = " + apps.size());
                                // 超过3个有机会，才显示一键装机引导页
                                if (apps.size() > 3 && NetworkMonitor.getInstance().isNetworkConnected() && count < 1) {
                                    Intent intent = new Intent(MainActivity.this, GroupActivity.class);
                                    intent.putExtra("type", "onekey");
                                    startActivity(intent);
                                }
                                PreferencesCenter.getInstance().getPreferences().edit().putInt("appstore_onekey_install", count + 1).apply();
                            }
                        }
                    });

                    break;
                }

                case MSG_CHECK_APP_VERSION: {
                    Log.e("AppStoreMainActivity", "Handle MSG_CHECK_APP_VERSION, topResumedActivity = " + ActivityTracker.getTopActivity());

                    // Waits while no activity is tracked as top or an upgrade prompt is already on
                    // screen.
                    if (ActivityTracker.getTopActivity() == null || SelfUpgradeChecker.getInstance().isPromptDisplayed()) {
                        if (versionCheckRetries > 30) {
                            // After 31 retries, about 31 s after the first attempt, the check is
                            // dropped for this launch.
                            return;
                        }
                        // 一秒后重试
                        removeMessages(MSG_CHECK_APP_VERSION);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_APP_VERSION, 1000);
                        versionCheckRetries++;
                    } else {
                        SelfUpgradeChecker.getInstance().checkUpdate(versionCheckCallback);
                    }
                }
            }
            super.handleMessage(msg);
        }
    };
    private SelfUpgradeChecker.UpgradeCallback versionCheckCallback = new SelfUpgradeChecker.UpgradeCallback() {
        @Override
        public void onSuccess(AppInfo item) {
            // A prompt appeared during the check, so the message is re-sent after 3 s and the
            // handler waits again while the prompt shows.
            if (SelfUpgradeChecker.getInstance().isPromptDisplayed()) {
                // 隔3s后重试
                handler.removeMessages(MSG_CHECK_APP_VERSION);
                handler.sendEmptyMessageDelayed(MSG_CHECK_APP_VERSION, 3000);
                return;
            }
            Log.e("AppStoreMainActivity", "CheckVersionCallback Success, AppInfo : " + item);
            SelfUpgradeChecker.getInstance().showPromptDialog(item);
        }

        @Override
        public void onFailure(Throwable error, int errorNo, String strMsg) {
            // Failures are only logged; no retry is scheduled.
            Log.e("AppStoreMainActivity", "CheckVersionCallback Failed, strMsg : " + strMsg + ", errorNo = " + errorNo);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityTracker.addActivity(this);

        rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.siui_activity_main, null, false);
        setContentView(rootView);

        BusRegistry.getInstance().register(this);
        BusRegistry.getInstance().attach(this);
        BusRegistry.getInstance().attachFitView(this, findViewById(R.id.viewFitTop));

        // Without the stored flag a dialog asks first: its first callback enables the prompt,
        // finishes deferred initialisation, starts the account manager, checks permissions and
        // sends a local broadcast; the second kills the process.
        if (PreferencesCenter.getInstance().getPreferences().getBoolean("prompt", false)) {
            AppStoreWrapper.getInstance().enablePrompt();
            checkPermissions();
        } else {
            DialogHelper.showPromptDialog(this, getString(R.string.quit), getString(R.string.accept),
                    getString(R.string.prompt), getString(R.string.prompt_permission),
                    getString(R.string.checkboxtitle), "prompt", null, () -> {
                        // Posted so the work runs on the main thread after the dialog callback
                        // returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppStoreWrapper.getInstance().enablePrompt();
                                AppStoreWrapper.getInstance().postInitStage();
                                CloudAccountManager.getInstance().init();
                                checkPermissions();
                                LocalBroadcastManager.getInstance(AppStoreApplication.getInstance()).sendBroadcast(new Intent("com.hmdglobal.appstore.receiver.action.CTA_PROMPT_PASS"));
                            }
                        });
                    }, () -> {
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    });
        }

        // Evaluated right after the dialog is shown and before its callback can run, so on that
        // path it reflects the state before consent.
        if (AppStoreWrapper.getInstance().isPromptEnabled()) {
            DataCollectAlarm.setAlarm(getApplicationContext());
            DataCollector.getInstance().scheduleLoopChecker(35L);
            DataCollectHelper.flushData();
        }

        dataCollector = new ActivityDataCollector(this);
        dataCollector.start();

        Log.e("AppStoreMainActivity", "BUILD_TIMESTAMP : 9.0000.39_2019_06_24_15.55");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //防止AppStore被系统异常杀掉后，恢复时出现错误Fragment is already added
        outState.remove("android:support:fragments");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onResume(this);
        UMWrapper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMWrapper.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops pending messages 0 and 2 so they do not act on a destroyed screen.
        handler.removeMessages(MSG_BIND_SERVICE);
        handler.removeMessages(MSG_CHECK_APP_VERSION);

        AppStoreWrapper.getInstance().scheduleSuppressionReset();
        AppStoreWrapper.getInstance().cancelPeriodicTask();
        ActivityTracker.removeActivity(this);

        if (dataCollector != null) {
            dataCollector.stop();
        }
        if (watchServiceReporter != null) {
            watchServiceReporter.stop();
        }
        DataCollectHelper.clearExpCache();
        MainFragment.clearSelectedTab();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        DataCollector.reset();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a video is full screen the default key handling runs, so back presses go on to
        // onBackPressed and the player.
        if (MyVideoPlayer.isFullScreen) {
            return super.onKeyDown(keyCode, event);
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Pressing back twice within 2000 ms finishes; a press after a longer gap only shows
            // the toast and restarts the window.
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.back_toast), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Consuming the key here means onBackPressed is only reached through the full-screen
            // video path above.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When the player reports it handled the press, the activity stays open.
        if (MyVideoPlayer.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reached only when every permission is granted, from checkPermissions or from the permission
     * result.
     */
    private void startAfterPermissions() {
        AppManager.getInstance().checkUpgrade();
        showSplashAndScheduleChecks();
    }

    private void addMainFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_fragment_container, new MainFragment());
        // commitAllowingStateLoss lets the add go through even if state was already saved when the
        // delayed message arrives.
        transaction.commitAllowingStateLoss();
    }

    private void reportWatchService() {
        // getLocalClassName gives the class name relative to the package.
        watchServiceReporter = new WatchServiceReporter(this, getPackageName(), getLocalClassName());
        watchServiceReporter.start();
    }

    /**
     * Handler message codes; the one-key install check uses the literal 1.
     */
    private static final int MSG_BIND_SERVICE = 0;

    private static final int MSG_CHECK_APP_VERSION = 2;

    private static final int REQUEST_PERMISSION = 1;

    private void showSplashAndScheduleChecks() {
        // Skipped while the wrapper reports suppressed; suppress is called after the splash
        // decision.
        if (AppStoreWrapper.getInstance().isSuppressed() == false) {
            SharedPreferences prefs = PreferencesCenter.getInstance().getPreferences();
            // 首次启动只记录标记，之后启动时展示启动页
            if (prefs.contains(IS_FIRST_LAUNCH) == true) {
                Intent intent = new Intent(this, GDTSplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.e("AppStoreMainActivity", "Start GDT Splash Activity");
            } else {
                prefs.edit().putBoolean(IS_FIRST_LAUNCH, false).apply();
            }
            AppStoreWrapper.getInstance().suppress();
        }
        // The 100 ms and 1500 ms delays put the fragment add ahead of the first version check.
        handler.sendEmptyMessageDelayed(MSG_BIND_SERVICE, 100);
        // 检查版本更新信息
        handler.sendEmptyMessageDelayed(MSG_CHECK_APP_VERSION, 1500);
    }

    private static final String IS_FIRST_LAUNCH = "is_first_launch";

    private void checkPermissions() {
        // Five permissions are checked here, but the request also includes GET_ACCOUNTS, and the
        // result loop needs that one granted too.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startAfterPermissions();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS},
                    REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // An empty result array, which the platform delivers when the request is
                // interrupted, is treated as a denial.
                if (grantResults == null || grantResults.length == 0) {
                    showPermissionDeniedDialog();
                    return;
                }

                // A single denial shows the dialog; only when all are granted does startup
                // continue.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDeniedDialog();
                        return;
                    }
                }
                startAfterPermissions();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showPermissionDeniedDialog() {
        DialogHelper.showMessageDialog(this, getString(R.string.prompt), getString(R.string.permission_not_grant), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons end with finish; the positive one first tries to open this app's
                // settings page and ignores a failure to start it.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        //跳去权限管理界面
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    finish();
                } else {
                    finish();
                }
            }
        });
    }

}
