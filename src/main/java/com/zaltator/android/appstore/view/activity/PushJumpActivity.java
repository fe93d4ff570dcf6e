/*
 * Passes its launching intent to PushJumpHandler for routing, then finishes at once, so it never
 * shows a screen of its own.
 */
package com.zaltator.android.appstore.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zaltator.android.appstore.push.PushJumpHandler;

public class PushJumpActivity extends Activity {

    private static final String TAG = "PushJumpActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PushJumpHandler.handleJump(this, getIntent());

        finish();
    }
}
