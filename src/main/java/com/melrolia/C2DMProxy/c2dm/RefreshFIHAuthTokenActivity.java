package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melrolia.C2DMProxy.Util.LogTool;

/**
 * Gets a fresh account token after a caller has invalidated the rejected one. AccountManager asks
 * the authenticator, which signs in again with the stored password or brings up its sign-in
 * screen. The new token goes to AIDLService (NEED_CERTIFICATION, GET_AUTHTOKEN), which runs the
 * certification again; the activity then closes.
 */
public class RefreshFIHAuthTokenActivity extends Activity {
  private static final String TAG = "RefreshFIHAuthTokenActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final String accountType = AddAccountActivity.getAccountType(this);
    AccountManager am = AccountManager.get(this);
    Account[] accounts = am.getAccountsByType(accountType);
    if (accounts.length == 0) {
      LogTool.w(TAG, "No account to refresh");
      finish();
      return;
    }
    am.getAuthToken(accounts[0], accountType, null, this, new AccountManagerCallback<Bundle>() {
      @Override
      public void run(AccountManagerFuture<Bundle> future) {
        try {
          String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
          LogTool.i(TAG, "Refreshed token is null? " + (token == null));
          if (token != null) {
            Intent intent = new Intent();
            intent.setClassName(RefreshFIHAuthTokenActivity.this,
                "com.melrolia.C2DMProxy.c2dm.AIDLService");
            intent.putExtra("NEED_CERTIFICATION", true);
            intent.putExtra("GET_AUTHTOKEN", token);
            startService(intent);
          }
        } catch (Exception e) {
          LogTool.e(TAG, "getAuthToken: Exception=" + e);
        }
        finish();
      }
    }, null);
  }
}
