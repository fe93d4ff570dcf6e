/*
 * Shows the shortcut folder layout under a light status bar and reports its lifecycle to
 * ActivityTracker: added on create, resumed on resume, paused on stop and removed on destroy.
 */
package com.zaltator.android.appstore.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.utils.AppStoreUtils;

public class ShortcutFolderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.addActivity(this);
        AppStoreUtils.setLightStatusBar(this);
        setContentView(R.layout.as_activity_shortcut_folder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tracker's pause is reported from onStop rather than onPause, the same as the search
        // screen.
        ActivityTracker.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.removeActivity(this);
    }
}
