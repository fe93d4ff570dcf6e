/*
 * Provides a second account authenticator service with the same bind, add, token and removal flow
 * as AccountAuthenticatorService, and calls that class's static awaitTokenResult for the bounded
 * wait. It differs in two ways. addAccount first records "setting" as the data collection sender.
 * A network failure while requesting a token uses its own log and message text.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.DataCollectionAppInfoConst;
import com.melrolia.C2DMProxy.Util.DataCollectionUtil;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class AccountAuthenticatorServiceCustomized extends Service {
    private static final String TAG = "AccountAuthenticatorServiceCustomized";
    /**
     * Created on the first bind by GetAuthenticator and then returned for every later bind of this
     * service instance.
     */
    private MelroliaAccountAuthenticator m_objAccountAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        String strAction = intent.getAction();
        LogTool.d(TAG, "onBind() - strAction: " + strAction);

        // Any action other than the authenticator intent action gets a null binder.
        if(strAction.equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            return GetAuthenticator().getIBinder();

        return null;
    }

    private MelroliaAccountAuthenticator GetAuthenticator() {
        if(m_objAccountAuthenticator == null)
            m_objAccountAuthenticator = new MelroliaAccountAuthenticator(this);

        return m_objAccountAuthenticator;
    }

    private static class MelroliaAccountAuthenticator extends
            AbstractAccountAuthenticator {
        /**
         * Context used for AccountManager, AccountVolley, intents and data collection calls.
         */
        private Context m_context = null;
        public MelroliaAccountAuthenticator(Context context) {
            super(context);
            m_context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
        	LogTool.d(TAG, "addAccount()");
        	
			// record the settings app as the sender for data collection
			Intent intentReceived = new Intent();
			intentReceived.putExtra("SENDER_NAME", "setting");
			intentReceived.getStringExtra("SENDER_NAME");
			DataCollectionAppInfoConst.setSender(TAG, intentReceived);
        	
        	// The account is not created here: the returned KEY_INTENT makes AccountManager open
        	// MelroliaAccountAuthenticatorActivity, which replies through the response it carries.
        	Bundle bundle = new Bundle();
        	Intent intent = new Intent(m_context, MelroliaAccountAuthenticatorActivity.class);
        	intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, 
        	        response);
        	bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        	return bundle;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                Account account, Bundle options) {
            LogTool.d(TAG, "confirmCredentials()");
            // Only logs the call; no bundle is built.
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,
                String accountType) {
            LogTool.d(TAG, "editProperties()");
            return null;
        }

        @Override
        public Bundle getAuthToken(final AccountAuthenticatorResponse response,
                final Account account, String authTokenType, Bundle options) {
        	LogTool.d(TAG, "getAuthToken()");
        	
        	final AccountManager am = AccountManager.get(m_context);
        	
        	// A cached token for this type ends the method at once. With no cached token, a
        	// GRANT_TOKEN request is sent and this thread waits on the latch until a callback
        	// fills result.
        	String strAuthToken = am.peekAuthToken(account, authTokenType);
        	LogTool.d(TAG, "peekAuthToken returned - " + (TextUtils.isEmpty(strAuthToken) ? "empty" : "a token"));
        	final AccountVolley accountVolley = AccountVolley.getInstance(m_context);
        	// Kept final for the anonymous listeners, which write the outcome into result and the
        	// intent; the waiting thread reads result only after the latch is released or the wait
        	// ends.
        	final Bundle result = new Bundle();
        	final Intent intent = new Intent(m_context, MelroliaAccountAuthenticatorActivity.class);
        	String userName = new AccountFormat(account.name).getAccount();
        	final String passWord = am.getPassword(account);
            boolean isFrom3rdParty = true;
            // One count: each branch and each callback below calls countDown exactly once.
            final CountDownLatch countDownLatchFinish = new CountDownLatch(1);
        	if (TextUtils.isEmpty(strAuthToken)) {
        		String strPassword = am.getPassword(account);
				String extraData = am.getUserData(account, "account_3rdparty");
				// Empty or missing account_3rdparty means false; otherwise only text that
				// Boolean.parseBoolean reads as true, such as "true" or "True", marks the account
				// third party.
				if (TextUtils.isEmpty(extraData)){
					isFrom3rdParty = false;
				}else{
					isFrom3rdParty = Boolean.parseBoolean(extraData);
				}
				LogTool.d(TAG, "This account is login from 3rdParty? " + isFrom3rdParty);
        		
        		// With no stored password or a third party account, no request is sent; the else
        		// branch releases the latch immediately and the caller receives an empty Bundle.
        		if (strPassword != null && !isFrom3rdParty) {
                    // obtain a new authToken with the stored account/password.
                    Map<String, String> params = new HashMap<String, String>();
					params.put("username", AccountFormat.changeNewAPINumberFormat(userName));
					params.put("password", passWord);
					params.put("scope", "public_profile,picture,email,phone,password,question,address");
					String authorization = WebServiceUtils.getAuthorization(m_context);

					accountVolley.requestWebService(API_Type.GRANT_TOKEN,
		                    "application/json; charset=utf-8", authorization, 
		                    params, ReportToken.class, 
		                    new Response.Listener<ReportToken>() {
				                        @Override
				                        public void onResponse(
				                                ReportToken response) {
				                            // A null body still releases the latch, but result
				                            // stays empty, so an empty Bundle is returned.
				                            if (response == null) {
				                                LogTool.d(TAG, "response is null");
				                                countDownLatchFinish.countDown();
				                                return;
				                            }
				                            result.clear();
						                        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
						                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				                            result.putString(AccountManager.KEY_AUTHTOKEN, response.getAccess_token());
											 countDownLatchFinish.countDown();
                							}
            					            	}, 
            					            	new Response.ErrorListener() {
            					                    @Override
            					                    public void onErrorResponse(VolleyError error) {
            					                    	  FihVolleyError fihError = new FihVolleyError(error, m_context);
            					                    	  LogTool.d(TAG, "Status code = " + fihError.getStatusCode()
            								                          +",Error = " + fihError.getError()
            								                          +", Description = " + fihError.getError_description());
                                            	  // Error handling splits three ways: AccountNotActive
                                            	  // leads to the verify email screen; a missing
                                            	  // network response or status 500 and above keeps the
                                            	  // account and returns ERROR_CODE_NETWORK_ERROR; any
                                            	  // other status, for example 403, removes the
                                            	  // account.
                                            	  if ("AccountNotActive".equals(fihError.getError())) {
                                            	      // launch verify email activity here.
                                            	      intent.setAction("com.melrolia.C2DMProxy.c2dm.intent.VERIFY_EMAIL");
                                            	      intent.putExtra("login_account", account.name);
                                            	      intent.putExtra("ui_layout", R.layout.authenticator_activate_email);
                                            	  }
                                            	  else if (error.networkResponse == null || error.networkResponse.statusCode >= 500) {
                                            	      LogTool.d(TAG, "keep account, token request failed due to network or server error");
                                            	      result.clear();
                                            	      result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                                            	      result.putString(AccountManager.KEY_ERROR_MESSAGE, "Network error while requesting token");
                                            	      countDownLatchFinish.countDown();
                                            	      // Must return here, or the shared code below would
                                            	      // overwrite the error code with an intent.
                                            	      return;
                                            	  }
                                            	  else {
                                            	      LogTool.d(TAG, "removeAccount because we cannot get Brand Account Token correctly");
                                            	      am.removeAccount(account, null, null);
                                            	  }
                                            	  // Reached after the AccountNotActive branch and the
                                            	  // removal branch; the caller gets KEY_INTENT so the
                                            	  // activity can be started and answer through the
                                            	  // attached response.
                                            	  intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                                            	  result.clear();
                                            	  result.putParcelable(AccountManager.KEY_INTENT, intent);
                                            	  countDownLatchFinish.countDown();
            					                }
            					            }, 
            					            "AccountAuthenticatorServiceCustomized");
        		}
                else {
                    if (isFrom3rdParty)
                        LogTool.d(TAG, "isFrom3rdParty, but we currently do not support 3rdParty login");
                    countDownLatchFinish.countDown();
                }
        		
        		// wait for the token request to finish
        		return AccountAuthenticatorService.awaitTokenResult(countDownLatchFinish, result);
            }
            else {
            	// Cached token path: returns without any web request or wait.
            	result.clear();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, strAuthToken);
                return result;
            }
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
        	// Only logs; null label for every token type.
        	LogTool.d(TAG, "getAuthTokenLabel()");
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                Account account, String[] features) {
        	LogTool.d(TAG, "hasFeatures()");
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                Account account, String authTokenType, Bundle options) {
        	LogTool.d(TAG, "updateCredentials()");
            return null;
        }
        
        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        	LogTool.d(TAG, "getAccountRemovalAllowed()");
        	
        	Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            // The decision is delivered through response.onResult, so the method returns null;
            // every account may be removed.
            response.onResult(result);
            
            // report the deleted account for data collection
          	final String c2dmService = "AccountAuthenticatorServiceCustomized";
  			// Reports the removed account's name with fixed event codes, after the removal has
  			// already been allowed.
  			DataCollectionUtil.doDataCollectSendEvent(c2dmService, m_context, 3134, 
  			  		31014, account.name);
            
            return null;
        }
    }
}
