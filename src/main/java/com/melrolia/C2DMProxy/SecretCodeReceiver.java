/*
 * Opens TestMainActivity when a secret-code broadcast arrives and ignores every other action.
 */
package com.melrolia.C2DMProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrolia.C2DMProxy.Util.LogTool;

public class SecretCodeReceiver extends BroadcastReceiver {
    private static final String TAG = SecretCodeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i;
        if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
            LogTool.d(TAG, "SecretCodeReceiver starts for TestActivity" + intent.getData().getHost());
            i = new Intent();
            i.setClass(context, TestMainActivity.class);
            // A receiver's context has no activity task, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

}
