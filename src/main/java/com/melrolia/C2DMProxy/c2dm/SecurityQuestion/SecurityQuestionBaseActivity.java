/*
 * Base for the security-question screens. Its onCreate calls the subclass's initViews.
 * CheckNetworkAvailable either runs a callback at once or opens a Wi-Fi picker, and
 * onActivityResult then finishes the call through the stored m_fnCallback. A confirm screen
 * returning RESULT_OK closes the activity. The permission helpers decide whether a rationale
 * dialog is needed. Once every permission in a request is granted, the action held in
 * mPermissionCallBack goes through the network check.
 */
package com.melrolia.C2DMProxy.c2dm.SecurityQuestion;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;
import com.melrolia.C2DMProxy.c2dm.WifiControlActivity;

public abstract class SecurityQuestionBaseActivity extends BaseActivity{
    /**
     * The simple name is taken from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Only REQUEST_CODE_WIFI and REQUEST_CODE_CONFIRM are handled here; any other code falls
     * through to default, and subclasses handle such results in their own override.
     */
    protected static final int REQUEST_CODE_WIFI = 1;
    protected static final int REQUEST_CODE_CONFIRM = 2;
    protected static final int REQUEST_CODE_SELECT_QUESTION = 3;
    protected static final int REQUEST_CODE_FORGET_ANSWER = 4;

    /** extra **/
    public static final String INTENT_EXTRA_QUESTION_ID = "intent_extra_question_id";
    /**
     * Keys for extras passed between these screens; SetSecurityQuestionActivity reads the access
     * task id and exchanges the question id and description with its selector.
     */
    public static final String INTENT_EXTRA_SECURITY_TASK_ID = "intent_extra_security_task_id";
    public static final String INTENT_EXTRA_ACCESS_TASK_ID = "intent_extra_access_task_id";
    public static final String INTENT_EXTRA_QUESTION_DES = "intent_extra_question_des";
    public static final String INTENT_EXTRA_SECURITY_DATA = "intent_extra_security_data";


    /**
     * Set only when CheckNetworkAvailable had to open a picker; the REQUEST_CODE_WIFI result uses
     * it. It is not cleared after use.
     */
    protected CheckNetworkCallback m_fnCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the rest of a subclass's onCreate, so fields the subclass sets after
        // super.onCreate are still unset while its views are built.
        initViews();
    }

    protected abstract void initViews();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // For the Wi-Fi picker, RESULT_OK means Connected and any other result means Cancel; a
        // confirm result of RESULT_OK closes this screen.
        switch (requestCode) {
            case REQUEST_CODE_WIFI :
                if (m_fnCallback != null) {
                    if (resultCode == RESULT_OK) {
                        m_fnCallback.Connected();
                    } else {
                        m_fnCallback.Cancel();
                    }
                }
                break;
            case REQUEST_CODE_CONFIRM :
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true and calls Connected synchronously when the active network is connected and
     * available. Otherwise it opens a picker and returns false, and the callback runs later from
     * onActivityResult. On the connected path fnCallback is dereferenced, so it must not be null
     * there.
     */
    public boolean CheckNetworkAvailable(CheckNetworkCallback fnCallback) {
        ConnectivityManager cm = 
            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.isAvailable()) {
            fnCallback.Connected();
            return true;
        } else if (Build.VERSION.SDK_INT < 14) {
            //below android 4.0
            Intent intent = 
                    new Intent(SecurityQuestionBaseActivity.this, WifiControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_WIFI);
        } else {
            // From API 14 on, the system Wi-Fi picker is opened by action name with two boolean
            // extras.
            Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("wifi_enable_next_on_connect", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_WIFI);
        }
        
        // Reached only on the picker branches, because the connected branch has already returned.
        m_fnCallback = fnCallback;  
        return false;
    }
    
    /**
     * Closes system dialogs such as the status bar, then opens Wi-Fi settings in a new task.
     */
    private void startWifiSettings() {
        //Close status bar
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        //Open WiFi settings
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    
    /**
     * Connected means a network was found or the picker returned RESULT_OK. Cancel means the
     * picker returned anything else.
     */
    protected interface CheckNetworkCallback {
        public void Connected();
        public void Cancel();
    }

    /**
     * Keys of the Bundle built by shouldShowRequirePermission.
     */
    protected String NEED_PERMISSION_RATIONALE = "need_permission_rationale";
    protected String NEED_PERMISSION_RATIONALE_NAME = "need_permission_rationale_name";
    /**
     * Both request codes are accepted by onRequestPermissionsResult; any other code is ignored
     * there.
     */
    protected final int FIRST_REQUEST_OR_ALWAYS_DENY = 0;
    protected final int PERMISSION_REQUEST_DIALOG = 1;
    protected CheckNetworkCallback mPermissionCallBack;

    /**
     * A forgot link (FIRST_REQUEST_OR_ALWAYS_DENY) or its rationale dialog
     * (PERMISSION_REQUEST_DIALOG) leaves its action in mPermissionCallBack. Once every permission
     * is granted, that action runs after the network check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode != FIRST_REQUEST_OR_ALWAYS_DENY && requestCode != PERMISSION_REQUEST_DIALOG)
                || mPermissionCallBack == null || grantResults.length == 0) {
            return;
        }
        // A single denial returns early and leaves mPermissionCallBack set.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        CheckNetworkCallback callback = mPermissionCallBack;
        // Cleared before the check runs, so a repeated result cannot run the same action twice.
        mPermissionCallBack = null;
        CheckNetworkAvailable(callback);
    }

    /**
     * Stops at the first permission that needs a rationale. For {A, B}, where only B does, the
     * result is true with name B. Below API 23 the result is always false.
     */
    protected Bundle shouldShowRequirePermission(String[] permissions){
        Bundle bundle = new Bundle();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            for(int i=0; i<permissions.length; i++){
                String permission = permissions[i];
                if(shouldShowRequestPermissionRationale(permission) == true){
                    bundle.putBoolean(NEED_PERMISSION_RATIONALE, true);
                    bundle.putString(NEED_PERMISSION_RATIONALE_NAME, permission);
                    return bundle;
                }
            }
        }
        bundle.putBoolean(NEED_PERMISSION_RATIONALE, false);
        return bundle;
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    protected void showRequirePermissionDialog(String permission){
        if(isFinishing()){
            return;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setTitle(getString(R.string.brand_account))
                .setMessage(getString(R.string.permission_dialog_allow_permission))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // READ_SMS is requested on its own; any other permission requests the
                        // PERMISSIONS set. Both use PERMISSION_REQUEST_DIALOG, so the grant result
                        // comes back to onRequestPermissionsResult.
                        if(permission.equals(Manifest.permission.READ_SMS)){
                            requestPermissions(new String[]{Manifest.permission.READ_SMS}, PERMISSION_REQUEST_DIALOG);
                        }else{
                            requestPermissions(PERMISSIONS, PERMISSION_REQUEST_DIALOG);
                        }
                    }
                }).setCancelable(false).show().setCanceledOnTouchOutside(false);
    }
}
