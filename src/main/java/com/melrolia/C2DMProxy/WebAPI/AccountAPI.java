/*
 * Fetches and invalidates auth tokens for an Android account through AccountManager. getAuthToken
 * starts the request with the given activity and then blocks for up to 30 seconds waiting for the
 * result, so it should not run on the main thread. invalidateAuthToken first fetches the current
 * token that way and then asks AccountManager to drop it.
 */
package com.melrolia.C2DMProxy.WebAPI;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import com.melrolia.C2DMProxy.Util.LogTool;

import java.util.concurrent.TimeUnit;

public class AccountAPI {
  public static final String TAG = "AccountAPI";
  private static final int DEFAULT_GET_GOOGLE_TOKEN_TIMEOUT = 30;

  /**
   * Any failure, such as a timeout, cancellation or a missing result bundle, is caught and logged,
   * so the caller gets null instead of an exception.
   */
  public static String getAuthToken(AccountManager am, Activity activity,Account account, String type) {
      AccountManagerFuture<Bundle> accFut = am.getAuthToken(account, type, null, activity, null,
              null);
      String token = null;
      try {
          Bundle authTokenBundle = accFut.getResult(DEFAULT_GET_GOOGLE_TOKEN_TIMEOUT, TimeUnit.SECONDS);
          token = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
      } catch (Exception e) {
          LogTool.e(TAG, "getAuthToken: Exception="+ e);
      }
      LogTool.i(TAG, "getAuthToken: with token is null?" + (token == null));
      return token;
  }

  /**
   * Does nothing when no token could be fetched, and an exception from invalidation is only
   * logged.
   */
  public static void invalidateAuthToken(AccountManager am, Activity activity, Account account,String type) {
      String token = getAuthToken(am, activity, account, type);
      if (token != null) {
          try {
              am.invalidateAuthToken(account.type, token);
          } catch (Exception e) {
              LogTool.e(TAG, "invalidateAuthToken: Exception="+ e);
          }
      }
  }
}
