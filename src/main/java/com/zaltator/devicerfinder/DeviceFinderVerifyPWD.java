/*
 * Handles two intent actions for password verification. The verifyPWD action shows the password
 * dialog for the given account and request code, 301 if absent; the done action forwards result,
 * response and request code as a service intent limited to this app's package, then finishes. A
 * failure to show the dialog is reported through that same service action.
 */
package com.zaltator.devicerfinder;

import android.content.Intent;
import android.os.Bundle;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

public class DeviceFinderVerifyPWD extends BaseActivity {
    String tag =DeviceFinderVerifyPWD.class.getSimpleName();
    String account;
    int requestCode;
    DeviceFinderPwdDlg pwdDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_finder_verify_pwd);
        LogTool.d(tag,"DeviceFinderVerifyPWD");
        final Intent intent = getIntent();
        if (intent != null) {
            if ("com.zaltator.account.intent.verifyPWD".equals(intent.getAction())) {
                try {
                // onCreate already runs on the UI thread, so runOnUiThread executes at once and an
                // exception from building or showing the dialog reaches the catch below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        account = intent.getStringExtra("ACCOUNT_EXTRA");
                        requestCode = intent.getIntExtra("REQUEST_EXTRA", 301);
                        // With a null listener the dialog's handler skips both listener calls, so
                        // its outcome is not reported from here.
                        pwdDialog = new DeviceFinderPwdDlg(getApplicationContext(), account, null, requestCode);
                        pwdDialog.show();
                        LogTool.d(tag, "DeviceFinder dialog show");
                    }
                });
                }catch (Exception e) {
                    LogTool.d(tag,"com.zaltator.account.intent.verifyPWD e,"+e);
                    Intent failintent = new Intent("com.zaltator.DeviceFinder.verify.Activity");
                    failintent.setPackage(getApplicationContext().getPackageName());
                    failintent.putExtra("REQUEST_EXTRA",intent.getIntExtra("REQUEST_EXTRA",301));
                    // Failure is reported with no response extra, then the activity closes.
                    failintent.putExtra("RESULT_EXTRA",false);
                    this.startService(failintent);
                    finish();
                }
            }else if("com.zaltator.DeviceFinder.verify.done".equals(intent.getAction())){
                LogTool.d(tag,"DeviceFinder verify finish");
                // A missing extra reads as false, so an incomplete intent is forwarded as a
                // failure.
                boolean result = intent.getBooleanExtra("RESULT_EXTRA",false);
                Intent finishintent = new Intent("com.zaltator.DeviceFinder.verify.Activity");
                finishintent.setPackage(getApplicationContext().getPackageName());
                finishintent.putExtra("RESPONSE_EXTRA",intent.getStringExtra("RESPONSE_EXTRA"));
                finishintent.putExtra("REQUEST_EXTRA",intent.getIntExtra("REQUEST_EXTRA",301));
                finishintent.putExtra("RESULT_EXTRA",result);
                this.startService(finishintent);
                finish();
            }

        }
    }

}
