/*
 * Runs a bound service that hands clients an IAccount binder for two operations. An account check
 * simply asks the local account store whether any account of the given type exists. A token
 * exchange sends client_auth and scope to the EXCHANGE_TOKEN web API on a background thread and
 * answers later through the client's IAccountCB. On an invalid_token error, the service
 * invalidates and refetches the auth token of the first account of the configured type and resends
 * the request, up to retryTimesMax extra times. When those retries run out, or no account exists,
 * that account is removed and the client gets onFail with the error description.
 */
package com.cylara.AccountProxy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.AccountAPI;
import com.melrolia.C2DMProxy.WebAPI.InfoCollector.Util;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.AddAccountActivity;

import java.util.HashMap;
import java.util.Map;

public class AccountAIDLService extends Service {

	public static final String TAG = AccountAIDLService.class.getSimpleName();

	/**
	 * Every getExchangeToken call sets this to true, and the invalid_token branch retries only
	 * while it is true. It is one field shared by all requests on this service instance.
	 */
	private boolean retryExchange = false;
	/**
	 * This counts retries, not total requests: attempts 0, 1 and 2 may be sent, so at most three
	 * requests go out before retryFail.
	 */
	private int retryTimesMax = 2;

	@Override
	public IBinder onBind(Intent intent) {
		LogTool.d(TAG, "onBind()");
		// Every bind gets the same binder instance, so all clients share this service object and
		// its fields.
		return mBinder;
	}

	/**
	 * Binder calls reach these methods on binder threads, not on the main thread.
	 */
	private IAccount.Stub mBinder = new IAccount.Stub() {

		@Override
		public void getExchangeToken(final String requesterPkgName, final String client_auth, final String scope, final IAccountCB cb)
		        throws RemoteException {

			LogTool.d(TAG, "getExchangeToken:requesterPkgName=" + requesterPkgName + ", client_auth=" + (client_auth != null ? "***" : null)
			        + "  ,scope=" + scope + ",  IAccountCB=" + cb);

			retryExchange = true;
			executeGetExchangeToken(client_auth, scope, cb);

		}

		@Override
		public boolean checkIfAccountExist(String packageName, String accountType) throws RemoteException {
			AccountManager accountManager = AccountManager.get(getApplicationContext());
			// Only accountType decides the result; packageName is not used.
			boolean bResult = Util.checkIfAccountExistByType(accountManager, accountType);
			LogTool.d(TAG, "checkIfAccountExist: result=" + bResult);
			return bResult;
		}

	};

	@Override
	public void onCreate() {
		LogTool.d(TAG, "onCreate()");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		LogTool.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	public void executeGetExchangeToken(final String client_auth, final String scope, final IAccountCB cb) {
		// External callers always start at attempt 0; only the retry path passes a higher attempt
		// number.
		executeGetExchangeToken(client_auth, scope, cb, 0);
	}

	private void executeGetExchangeToken(final String client_auth, final String scope, final IAccountCB cb, final int attempt) {
		// Both early returns leave the callback uncalled, so the client receives neither onSuccess
		// nor onFail.
		if (client_auth == null || client_auth.equals("")) {
			LogTool.e(TAG, "executeGetExchangeToken: client_auth is not exist");
			return;
		}

		if (cb == null) {
			LogTool.e(TAG, "executeGetExchangeToken:IAccountCB is null");
			return;
		}

		// The request runs on a new thread, so the binder call returns at once and the result
		// reaches the client only through cb.
		Thread requestThread = new Thread(new Runnable() {
			public void run() {

				Map<String, String> map = new HashMap<String, String>();
				map.put("client_auth", client_auth);
				map.put("scope", scope);

				// The authorization header is built from the EXCHANGE_TOKEN API type, and TAG is
				// passed as the last argument to the request.
				AccountVolley.getInstance(getApplicationContext()).requestWebService(API_Type.EXCHANGE_TOKEN, "application/json; charset=utf-8",
				        WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.EXCHANGE_TOKEN), map, null,
				        new Response.Listener<String>() {
					        @Override
					        public void onResponse(String response) {

						        try {
							        // The raw response string is forwarded to the client as-is.
							        cb.onSuccess(response);
						        } catch (RemoteException e) {
							        LogTool.e(TAG, "RemoteException:" + e.toString());
							        e.printStackTrace();
						        }

					        }

				        }, new Response.ErrorListener() {

					        @Override
					        public void onErrorResponse(VolleyError error) {

						        final FihVolleyError fihError = new FihVolleyError(error, getApplicationContext());

						        LogTool.d(TAG, "Status code = " + fihError.getStatusCode() + ",Error = " + fihError.getError() + ", Description = "
						                + fihError.getError_description());

						        // invalid token: refresh the auth token and retry a limited number of times
						        if (fihError.getError().equals("invalid_token")) {
							        // For example, attempt 0 fails and nextAttempt 1 retries, then
							        // attempt 1 fails and 2 retries. When attempt 2 fails,
							        // nextAttempt 3 exceeds retryTimesMax of 2 and retryFail runs.
							        if (retryExchange) {
								        final int nextAttempt = attempt + 1;
								        if (nextAttempt <= retryTimesMax) {
									        // The account work runs on its own thread, apart from
									        // the error listener that received the failure.
									        Thread retryThread = new Thread(new Runnable() {
										        public void run() {
											        LogTool.d(TAG, "executeGetExchangeToken: retryTimes=" + nextAttempt);

											        AccountManager accountManager = AccountManager.get(getApplicationContext());
											        Account[] mAccounts = accountManager.getAccountsByType(AddAccountActivity.getAccountType(getApplicationContext()));
											        // With no account of the configured type there is no
											        // token to renew, so the exchange gives up at once.
											        if (mAccounts.length == 0) {
												        retryFail(fihError, cb);
												        return;
											        }

											        // The token is invalidated before it is requested
											        // again. The request is then resent with the same
											        // client_auth and scope and the next attempt number.
											        AccountAPI.invalidateAuthToken(accountManager, null, mAccounts[0],
											                AddAccountActivity.getAccountType(getApplicationContext()));
											        // re-request new token
											        String m_szAuthToken = AccountAPI.getAuthToken(accountManager, null,
											                mAccounts[0], AddAccountActivity.getAccountType(getApplicationContext()));
											        // The new token is only logged in masked form; it is
											        // not passed into the resent request.
											        LogTool.d(TAG, "getAuthenToekn: m_szAuthToken=" + (m_szAuthToken != null ? "***" : null));

											        executeGetExchangeToken(client_auth, scope, cb, nextAttempt);
										        }
									        });
									        retryThread.start();
								        } else {
									        retryFail(fihError, cb);
								        }
							        } else {
								        retryFail(fihError, cb);
							        }
						        } else {
							        // Any other error is reported straight away with status code,
							        // error and description. There is no retry and the account is
							        // kept.
							        try {
								        cb.onFail("Status code = " + fihError.getStatusCode() + ",Error = " + fihError.getError() + ", Description = "
								                + fihError.getError_description());
							        } catch (RemoteException e) {
								        LogTool.e(TAG, "RemoteException:" + e.toString());
								        e.printStackTrace();
							        }
						        }

					        }
				        }, TAG);

			}
		});
		requestThread.start();

	}

	/**
	 * Removes the account before reporting, and sends the client only the error description rather
	 * than the combined status string.
	 */
	private void retryFail(FihVolleyError fihError, IAccountCB cb) {
		LogTool.d(TAG, "Retry executeGetExchangeToken still fail");
		handleLogoutClick();
		try {
			cb.onFail(fihError.getError_description());
		} catch (RemoteException e) {
			LogTool.e(TAG, "RemoteException:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only the first account of the configured type is removed. The null callback and handler mean
	 * the removal result is not awaited.
	 */
	public void handleLogoutClick() {
		AccountManager accountManager = AccountManager.get(getApplicationContext());
		Account[] mAccounts = accountManager.getAccountsByType(AddAccountActivity.getAccountType(getApplicationContext()));

		if (mAccounts.length == 0) {
			LogTool.w(TAG, "We can't get getServiceToken - ERROR_ACCOUNT_NOT_EXIST");
		} else {
			accountManager.removeAccount(mAccounts[0], null, null);
		}
	}

}
