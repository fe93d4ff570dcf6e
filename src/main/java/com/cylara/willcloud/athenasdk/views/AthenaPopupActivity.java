/*
 * An Activity with no content of its own. It passes each lifecycle step and back press to the
 * framework, then logs it, so its callbacks appear in the SDK log in order.
 */
package com.cylara.willcloud.athenasdk.views;

import android.app.Activity;
import android.os.Bundle;

import com.cylara.willcloud.athenasdk.util.Logger;

public class AthenaPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The framework's default back handling finishes the activity, so this line is logged
        // while it is closing.
        super.onBackPressed();
        Logger.info("AthenaPopupActivity.onBackPressed()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("AthenaPopupActivity.onStart()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.info("AthenaPopupActivity.onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("AthenaPopupActivity.onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("AthenaPopupActivity.onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("AthenaPopupActivity.onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("AthenaPopupActivity.onDestroy()");
    }
}
