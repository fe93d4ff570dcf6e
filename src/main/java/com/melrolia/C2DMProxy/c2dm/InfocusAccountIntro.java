/*
 * Account-authenticator screen that shows nothing itself. On creation it starts an activity for a
 * fixed action within one named package, then waits for it. When that activity returns with
 * request code 0, only its result code is passed back to this screen's caller, and this screen
 * finishes. The other lifecycle methods only log.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;

import com.melrolia.C2DMProxy.Util.LogTool;

public class InfocusAccountIntro extends AccountAuthenticatorActivity{
	private static final String TAG = "InfocusAccountIntro";
	
	private static final int REQUEST_GOTO_MAINPAGE = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	LogTool.d(TAG, "onCreate");
    	
    	Intent intent = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.setupwizard");
        intent.setPackage("com.hmdglobal.appstore.lite");
        // Restricting to one package means only that package's activity can answer this action.
        startActivityForResult(intent, REQUEST_GOTO_MAINPAGE);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	LogTool.d(TAG, "onResume");
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	LogTool.d(TAG, "onPause");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	LogTool.d(TAG, "onDestroy");
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode, android.content.Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	LogTool.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
    	
    	if(requestCode == REQUEST_GOTO_MAINPAGE){
    		// Only the result code is forwarded; the returned data intent is not passed on.
    		InfocusAccountIntro.this.setResult(resultCode);
    		InfocusAccountIntro.this.finish();
    	}
    }
}
