/*
 * Runs the phone-account flows (checking an account, sending a verification SMS, verifying a
 * password and activating an account), each as a web request started on a new thread. Every
 * outcome goes back to the caller as an Intent sent through the caller's PendingIntent. One
 * process-wide instance holds the application context, the shared request client and temp_task_id,
 * which is the access task id stored by the check and send-SMS responses. Activation needs that
 * id, so CheckAccount or SendVerificationSMS must succeed before ActiveAccountSMS, whose code
 * check then chains into GrantActivateAccount. Result codes are fixed strings such as "Ok", or the
 * error code parsed from the server's reply.
 */
package com.melrolia.C2DMProxy;

import android.accounts.Account;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.DataCollectionAppInfoConst;
import com.melrolia.C2DMProxy.Util.DataCollectionUtil;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.HttpCommand;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusAccessTaskID;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusNoValue;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceRegistrar
{
	
	/**
	 * Request parameter names. ACCESS_TASK_ID is also the extra key under which
	 * ACTION_ACCOUNTCHECK results carry temp_task_id.
	 */
	public static final String ACCESS_CODE = "access_code";
	public static final String ACCESS_TASK_ID = "access_task_id";
	public static final String PASSWORD = "password";
	private static final String TAG = "DeviceRegistrar";
	/**
	 * Extra keys for the result Intents. Of these, only EXTRA_RESULT_CODE and
	 * EXTRA_RESULT_ERROR_DESCRIPTION are filled in here.
	 */
	public static final String EXTRA_RETURN_ID = "RETURN_ID";
	public static final String EXTRA_RETURN_VALUE = "RETURN_VALUE";
	public static final String EXTRA_RESULT_CODE = "RESULT_CODE";
	public static final String EXTRA_RESULT_ERROR_DESCRIPTION = "ERROR_DESCRIPTION";
	/**
	 * Actions of the result Intents. Each flow reports under its own action, so a receiver can
	 * tell which request a result code belongs to.
	 */
	public static final String ACTION_ACCOUNTADDED = "com.melrolia.AccountProxy.intent.ACCOUNTADDED";
	public static final String ACTION_CREATION = "com.melrolia.AccountProxy.intent.CREATION";
	public static final String ACTION_EMAILACTIVATE = "com.melrolia.AccountProxy.intent.EMAILACTIVATE";
	public static final String ACTION_VERIFICATION = "com.melrolia.AccountProxy.intent.VERIFICATION";
	public static final String ACTION_ACCOUNTCHECK = "com.melrolia.AccountProxy.intent.ACCOUNTCHECK";
	public static final String ACTION_SENDVERIFICATIONSMS = "com.melrolia.AccountProxy.intent.SENDVERIFICATIONSMS";
	public static final String ACTION_ACTIVATESMS = "com.melrolia.AccountProxy.intent.ACTIVATESMS";
	public static final String ACTION_RETRY = "com.melrolia.AccountProxy.intent.RETRY";
	public static final String ACTION_EMAILVERIFY="com.melrolia.AccountProxy.intent.EMAILVERIFY";
	
	
	private static DeviceRegistrar m_instance = null;
	/**
	 * Static and reassigned by every GetInstance call, so all callers and threads share whichever
	 * client was fetched last.
	 */
	private  static AccountVolley mVolley;
	private Context m_context;
	/**
	 * Access task id from the latest check or send-SMS response, or "" after a failure. The
	 * code-verify and activation requests read it later, and ACCOUNTCHECK results carry it. It
	 * stays null until the first such response, and request callbacks write it outside the
	 * synchronized methods.
	 */
	public String temp_task_id;
	

	
	/**
	 * Creates the instance on first use. Every call, including later ones, replaces the client and
	 * stores the application context rather than the given one, so the instance never holds an
	 * Activity.
	 */
	synchronized public static DeviceRegistrar GetInstance( Context context ){
        if (m_instance == null)
        	m_instance = new DeviceRegistrar();
        mVolley = AccountVolley.getInstance(context);
        m_instance.m_context = context.getApplicationContext();
        return m_instance;
    }
	
	/**
	 * 通知各註冊結果
	 * @param strAction
	 * @param strRetCode
	 * @param objPending
	 */
	public void SendResult(String strAction, String strRetCode, PendingIntent objPending) {
		// Without a PendingIntent there is no way to reply, so the result is only logged. The
		// parameter-error paths of the public methods end up here whenever objPending itself is
		// null.
		if (objPending == null) {
			LogTool.e(TAG, "SendResult - no PendingIntent, strAction: "+strAction+", strRetCode: "+strRetCode);
			return;
		}
		LogTool.d(TAG, "SendResult - strAction: "+strAction+", strRetCode: "+strRetCode+", TargetPackage: "+objPending.getTargetPackage());
		Intent intent = new Intent(strAction);
		intent.putExtra(EXTRA_RESULT_CODE, strRetCode);
		
		// Check results also carry the task id left by the last response, which is "" after a
		// failed check.
		if (strAction.equals(ACTION_ACCOUNTCHECK)){
			 intent.putExtra(ACCESS_TASK_ID, temp_task_id);
		}
		// A successful email or SMS activation also records a data-collection event before the
		// result is delivered.
		if( strRetCode.equals("Ok") && ( ACTION_EMAILACTIVATE.equals(strAction) || ACTION_ACTIVATESMS.equals(strAction) ) )
		{
			DataCollectionUtil.doDataCollectSendEvent(TAG, m_context ,3131, 
					31018 , DataCollectionAppInfoConst.CURRENT_SENDER);
		}
				
		// send merges this Intent into the one the PendingIntent wraps. A cancelled PendingIntent
		// falls back to a delayed broadcast limited to the target package.
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
	    	LogTool.e(TAG, "SendResult Exception = "+e);
	    	//sendBroadcast intent as a plan B 
	    	sendFallbackBroadcast(intent, objPending);
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like the three-argument form but also puts the server's error description in the
	 * result. objPending must not be null, because the first log line dereferences it.
	 */
	public void SendResult(String strAction, String strRetCode, String strErrorDescription, PendingIntent objPending) {
		LogTool.d(TAG, "SendResult - strAction: "+strAction+", strRetCode: "+strRetCode+", TargetPackage: "+objPending.getTargetPackage());
		
		Intent intent = new Intent(strAction);
		intent.putExtra(EXTRA_RESULT_CODE, strRetCode);
		intent.putExtra(EXTRA_RESULT_ERROR_DESCRIPTION, strErrorDescription);
		
		if( strRetCode.equals("Ok") && ( ACTION_EMAILACTIVATE.equals(strAction) || ACTION_ACTIVATESMS.equals(strAction) ) )
		{
			DataCollectionUtil.doDataCollectSendEvent(TAG, m_context, 3131, 
					31018, DataCollectionAppInfoConst.CURRENT_SENDER);
		}
		
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
	    	LogTool.e(TAG, "SendResult Exception = "+e);
	    	sendFallbackBroadcast(intent, objPending);
			e.printStackTrace();
		}
	}
	
	/**
	 * For a cancelled PendingIntent: waits 3 seconds on a thread of its own, so the caller is not
	 * held, then broadcasts the result limited to the PendingIntent's target package. If that
	 * package is null or empty, no broadcast is sent and the result is dropped.
	 */
	private void sendFallbackBroadcast(final Intent intent, final PendingIntent objPending) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				String targetPackage = objPending.getTargetPackage();
				if (TextUtils.isEmpty(targetPackage)) {
					LogTool.e(TAG, "SendResult - target package unknown, broadcast skipped");
					return;
				}
				intent.setPackage(targetPackage);
				m_context.sendBroadcast(intent);
			}
		}).start();
	}
	
	/**
	 *  Account 註冊檢查
	 * @param strUser
	 * @param strPassword
	 * @param isPN
	 * @param objPending
	 */
	synchronized public void VerifyAccount(final String strUser, final String strPassword, final boolean isPN, final PendingIntent objPending) {
		// An empty password passes this check; only a null one is refused. Failures here are
		// reported at once on the calling thread, while successes arrive later from the request
		// callbacks.
		if(strUser == null || strUser.equals("") || strPassword == null || objPending == null)
		{
			LogTool.e(TAG, "VerifyAccount - Parameter is not correct");
			SendResult(ACTION_VERIFICATION, "Internal_ParameterError", objPending);
		}else{
			LogTool.d(TAG, "VerifyAccount - strUser: "+strUser+", isPN: "+isPN);
			// The request is built on a new thread. The synchronized lock covers only the
			// validation and the start of this thread, not the request or its callbacks.
			Thread t = new Thread( new Runnable(){
				@Override
				public void run() {

					m_context.getResources().getString(R.string.account_type_id);
					// The formatted type and account are only logged. The username actually sent
					// is strUser passed through changeNewAPINumberFormat, not this formatted
					// account.
					AccountFormat format = new AccountFormat(strUser);
					int accountType = format.getType();
					String account = format.getAccount();
					LogTool.i(TAG, "Formatted account type is " + accountType + ", and account is " + account);
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("username", AccountFormat.changeNewAPINumberFormat(strUser));
					params.put("password", strPassword);
					params.put("scope", "public_profile,picture,email,phone,password,question,address");
					
					// Any non-null token response counts as a verified password; the token itself
					// is not kept.
					mVolley.requestWebService(
							API_Type.GRANT_TOKEN, 
							"application/json; charset=utf-8", 
							WebServiceUtils.getAuthorization(m_context), 
							params, 
							ReportToken.class, 
							new Listener<ReportToken>() {
								@Override
								public void onResponse(ReportToken response) {
									// A null token response is reported as IssueTokenFail.
									if(response == null){
										LogTool.d(TAG, "response is null");
										SendResult(ACTION_VERIFICATION, "IssueTokenFail",
												m_context.getString(R.string.network_option_error_internal_error), objPending);
									}else{
										LogTool.d(TAG, "VerifyAccount response OK");
										SendResult(ACTION_VERIFICATION, "Ok", objPending);
									}
								}
							}, 
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									handleVerifyAccount(error, objPending);
								}
							}, 
							TAG);
					
				}});
			t.start();
		}
	}
	
	/**
	 * Reports the server's parsed error code and description, so the caller sees the server's own
	 * code rather than a fixed string.
	 */
	public void handleVerifyAccount(VolleyError error, final PendingIntent objPending){
		FihVolleyError fihVolleyError = new FihVolleyError(error, m_context);
		LogTool.d(TAG, "Status code = " + fihVolleyError.getStatusCode() + 
				",Error = " + fihVolleyError.getError() + 
				", Description = " + fihVolleyError.getError_description());
		SendResult(ACTION_VERIFICATION, fihVolleyError.getError(), fihVolleyError.getError_description(), objPending);
	}
	
	
	/**
	 * Validates the input, then hands off to handleCheckAPI, which sends the request. isPN is only
	 * logged.
	 */
	synchronized public void CheckAccount(final String strUser, final boolean isPN, final PendingIntent objPending)  {
		if(strUser == null || strUser.equals("") || objPending == null)
		{
			LogTool.e(TAG, "CheckAccount - Parameter is not correct");
			SendResult(ACTION_ACCOUNTCHECK, "Internal_ParameterError", objPending);
		}
		else
		{
			LogTool.d(TAG, "CheckAccount - strUser: "+strUser+", isPN: "+isPN);
			handleCheckAPI(strUser, isPN, objPending);
            
		}
    }

	
	/**
	 * 帳號註冊檢查 API
	 * @param strUser phone number as "region-local"
	 */
	public void handleCheckAPI(final String strUser, final boolean isPN, final PendingIntent objPending){		
		LogTool.d(TAG, "handleCheckAPI");		
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// strUser must contain "-". Without it, Internal_ParameterError is sent and no
				// request is made. "886-912345678" gives region_code "886" and local_code
				// "912345678"; any part after a second "-" is dropped.
				String[] parts = strUser.split("-");
				if (parts.length < 2) {
					SendResult(ACTION_ACCOUNTCHECK, "Internal_ParameterError", objPending);
					return;
				}
				params.put("region_code", parts[0]);
				params.put("local_code", parts[1]);
				// Sends the same request type and expects the same response class as
				// handleSendVerifyAPI. Only the action and the result codes picked by the response
				// handlers differ.
				mVolley.requestWebService(
						API_Type.GRANT_ACCOUNT_BY_SMS, 
						"application/json; charset=utf-8", 
						params, 
						ReportStatusAccessTaskID.class, 
						new Listener<ReportStatusAccessTaskID>() {
							@Override
							public void onResponse(ReportStatusAccessTaskID response) {
								handleCheckAccountResponse(response, objPending);
							}
						}, 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								handleCheckAccountErrorResponse(error, objPending);
							}
						}, 
						TAG); 
			}
		});
		t.start();		
	}
	
    /**
     * A null response clears the task id and reports IssueTokenFail. A non-empty task id is stored
     * and reported as "account_not_found". A present response with an empty task id stores "" and
     * reports IssueTokenFail.
     */
    public void handleCheckAccountResponse(ReportStatusAccessTaskID response, PendingIntent objPending){
		 if(response == null){
			 LogTool.d(TAG, "response task_id is null");
			 temp_task_id = "";
	    		SendResult(ACTION_ACCOUNTCHECK, "IssueTokenFail", objPending);
	    		return;
			}
			LogTool.d(TAG, "response: "+response.toString());
			temp_task_id = TextUtils.isEmpty(response.getAccess_task_id()) ? "":response.getAccess_task_id();
			LogTool.d(TAG, "temp_task_id = " + temp_task_id);
			if(TextUtils.isEmpty(response.getAccess_task_id()))
				SendResult(ACTION_ACCOUNTCHECK, "IssueTokenFail", objPending);
			if(!TextUtils.isEmpty(response.getAccess_task_id()))
			{
				SendResult(ACTION_ACCOUNTCHECK,"account_not_found", objPending);
			}  	 
    }
    
    /**
     * Clears the stored task id so a later activation does not reuse one from an earlier check,
     * then reports the server's error code and description.
     */
    public void handleCheckAccountErrorResponse (VolleyError error, PendingIntent objPending ){
    	FihVolleyError fihVolleyError = new FihVolleyError(error, m_context);
		LogTool.d(TAG, "Status code = " + fihVolleyError.getStatusCode() + 
				",Error = " + fihVolleyError.getError() + 
				", Description = " + fihVolleyError.getError_description());
		String message = fihVolleyError.getError();
		String des = fihVolleyError.getError_description();
		temp_task_id = "";
		SendResult(ACTION_ACCOUNTCHECK, message, des, objPending);
    }
	
   /**
    * 當Account新增或刪除時的監聽callback
    */
	public void onAccountsUpdated(Account[] accounts)  {
		// Only logs. A non-empty array logs "Logout" and an empty one logs "Login"; a null array
		// throws NullPointerException at the length check.
		if (accounts.length > 0) {
            LogTool.d(TAG, "Logout");
	     }else{
	    	 LogTool.d(TAG, "Login");
	     }
    }

	/**
	 * Validates the input the same way CheckAccount does, then handleSendVerifyAPI sends the
	 * request.
	 */
	synchronized public void SendVerificationSMS(final String strUser,String strHost, final boolean isPN, final PendingIntent objPending) {
		if(strUser == null || strUser.equals("") || objPending == null)
		{
			LogTool.e(TAG, "SendVerificationSMS - Parameter is not correct");
			SendResult(ACTION_SENDVERIFICATIONSMS, "Internal_ParameterError", objPending);
		}else{
			LogTool.d(TAG, "SendVerificationSMS - strUser: "+strUser+", is PN: "+isPN);
			handleSendVerifyAPI(strUser, isPN, objPending);
		}
		
		
	}
	
	/**
	 * Send verification sms to phone
	 * @param strUser phone number as "region-local"
	 */
	public void handleSendVerifyAPI(final String strUser, final boolean isPN, final PendingIntent objPending){
		
		LogTool.d(TAG, "handleSendVerifyAPI");
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// Same "region-local" rule as handleCheckAPI: strUser without "-" is reported as
				// Internal_ParameterError.
				String[] parts = strUser.split("-");
				if (parts.length < 2) {
					SendResult(ACTION_SENDVERIFICATIONSMS, "Internal_ParameterError", objPending);
					return;
				}
				params.put("region_code", parts[0]);
				params.put("local_code", parts[1]);
				mVolley.requestWebService(
						API_Type.GRANT_ACCOUNT_BY_SMS, 
						"application/json; charset=utf-8", 
						params, 
						ReportStatusAccessTaskID.class, 
						new Listener<ReportStatusAccessTaskID>() {
							@Override
							public void onResponse(ReportStatusAccessTaskID response) {
								handleSendVerifySMStResponse(response, objPending);
							}
						}, 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								handleSendVerifySMSErrorResponse(error, objPending);
							}
						}, 
						TAG);				
			}	
		});
		t.start();
	}
		
	/**
	 * A non-empty task id is stored and reported as "Ok", which is the state ActiveAccountSMS
	 * needs. A null response or an empty id stores "" and reports IssueTokenFail. For example, a
	 * response with id "t1" leaves temp_task_id as "t1" and sends "Ok".
	 */
	public void handleSendVerifySMStResponse(ReportStatusAccessTaskID response, PendingIntent objPending){
		if(response == null){
			 LogTool.d(TAG, "response task_id is null");
			 temp_task_id = "";
	    		SendResult(ACTION_SENDVERIFICATIONSMS, "IssueTokenFail", objPending);
	    		return;
			}
			LogTool.d(TAG, "response: "+response.toString());
			temp_task_id = TextUtils.isEmpty(response.getAccess_task_id()) ? "":response.getAccess_task_id();
			LogTool.d(TAG, "temp_task_id = " + temp_task_id);
			if(TextUtils.isEmpty(response.getAccess_task_id()))
				SendResult(ACTION_SENDVERIFICATIONSMS, "IssueTokenFail", objPending);
			if(!TextUtils.isEmpty(response.getAccess_task_id()))
			{
				SendResult(ACTION_SENDVERIFICATIONSMS,"Ok", objPending);
			} 
	}
	
	/**
	 * Works like the check error handler but reports under ACTION_SENDVERIFICATIONSMS. The task id
	 * is cleared in both cases.
	 */
	public void handleSendVerifySMSErrorResponse (	VolleyError error, PendingIntent objPending){
		FihVolleyError fihVolleyError = new FihVolleyError(error, m_context);
		LogTool.d(TAG, "handleSendVerifySMSErrorResponse, Status code = " + fihVolleyError.getStatusCode() + 
				",Error = " + fihVolleyError.getError() + 
				", Description = " + fihVolleyError.getError_description());
		String message = fihVolleyError.getError();
		String des = fihVolleyError.getError_description();
		temp_task_id = "";
		SendResult(ACTION_SENDVERIFICATIONSMS, message, des, objPending);
	}

	/**
	 * Returns true only when the callback's ErrorMsg contains one of the two daily SMS limit
	 * messages. Null data, a null map or a missing message gives false. The match is a
	 * case-sensitive substring check.
	 */
	public static boolean isOverDailyLimit(HttpCommand.CallbackData data){
		if(data == null || data.m_mapData == null)
			return false;
		String errorMsg = data.m_mapData.get("ErrorMsg");
		if(errorMsg == null)
			return false;

		return errorMsg.contains("Over Daily Send SMS limit") 
				|| errorMsg.contains("System can not send over");
	}
	
	/**
	 * 輸入 VerifyCode，確認
	 */
	synchronized public void ActiveAccountSMS(final Context context, final String strUser, final String strPassword, final String strVerifyCode, final boolean isPN, final String strTemp, final PendingIntent objPending, final String requestSrc) {
		// All three strings must be non-empty, unlike VerifyAccount, which accepts an empty
		// password.
		if(TextUtils.isEmpty(strUser) || TextUtils.isEmpty(strPassword) || TextUtils.isEmpty(strVerifyCode) || objPending == null)
		{
			LogTool.e(TAG, "ActiveAccountSMS - Parameter is not correct");
			SendResult(ACTION_ACTIVATESMS, "Internal_ParameterError", objPending);
		}
		else
		{
			LogTool.d(TAG, "ActiveAccountSMS - strUser: "+strUser+", is PN: "+isPN + ", requestSrc:" + requestSrc);
			Thread t = new Thread( new Runnable(){
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					// temp_task_id is read when the thread runs, so it must already hold the id
					// from a successful check or send-SMS response. A null or "" value is sent
					// unchanged.
					params.put(ACCESS_TASK_ID, temp_task_id);
					params.put(ACCESS_CODE, strVerifyCode);
					mVolley.requestWebService(
							API_Type.GRANT_ACCOUNT_VERIFY_ACCESS_CODE, 
							"application/json; charset=utf-8", 
							params, 
							ReportStatusNoValue.class, 
							new Listener<ReportStatusNoValue>() {
								// Any response from the code check, whatever its content, moves on
								// to activation with the same task id and the password.
								@Override
								public void onResponse(ReportStatusNoValue response) {
									handleActiveAccountSMS(context, strPassword, objPending, requestSrc);
								}
							}, 
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// A failed code check is reported exactly like a failed
									// activation, under ACTION_ACTIVATESMS, with the server's code
									// and description.
									handleActiveAccountSMSError (error, objPending);
								}
							}, 
							TAG);
				}});
			t.start();
		}
	}
	
	/**
	 * Second step of SMS activation: it sets the password for the account behind temp_task_id. It
	 * can be called on its own, but only after temp_task_id has been set by an earlier response.
	 */
	public void GrantActivateAccount(final Context context, 
			final String password, final PendingIntent objPending, final String requestSrc) {
		LogTool.d(TAG, "GrantActivateAccount: requestSrc = " + requestSrc);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put(ACCESS_TASK_ID, temp_task_id);
				params.put(PASSWORD, password);
				
				// This request passes explicit headers instead of a content type and an
				// authorization string. The authorization is the one built for ACTIVATE_ACCOUNT,
				// and it travels with the request source and the service type "phone".
				Bundle header = new Bundle();
				header.putString("Content-Type", "application/json; charset=utf-8");
				header.putString("Authorization", WebServiceUtils.getAuthorization(context, API_Type.ACTIVATE_ACCOUNT));
				header.putString("X-Request-Src", requestSrc);
				header.putString("X-Request-ServiceType", "phone");
				
				mVolley.requestWebService(API_Type.ACTIVATE_ACCOUNT,
						header, 
						params, 
						ReportStatusNoValue.class, 
						new Listener<ReportStatusNoValue>() {
							// Any response counts as success. The caller then gets "Ok" under
							// ACTION_ACTIVATESMS, which also records the data-collection event.
							@Override
							public void onResponse(ReportStatusNoValue response) {
								handleGrantActivateAccount(objPending);
							}
						}, 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								handleGrantActivateAccountError (error, objPending);
							}
						}, 
						TAG);
			}});
		t.start();
		
	}
    /**
     * Code-check success starts activation with the same password and request source; the new
     * request runs on its own thread.
     */
    public void handleActiveAccountSMS(Context context, String strPassword, PendingIntent objPending, String requestSrc){
    	GrantActivateAccount (context, strPassword, objPending, requestSrc);
    }
    
    public void handleActiveAccountSMSError (VolleyError error,  PendingIntent objPending){
    	handleGrantActivateAccountError(error, objPending);
    	
    }
    
    public void handleGrantActivateAccount (PendingIntent objPending){
    	LogTool.d(TAG, "GrantActivateAccount OK");
		SendResult(ACTION_ACTIVATESMS, "Ok", objPending);
    }
    
    /**
     * Shared failure report for both activation steps. Unlike the check and send-SMS error
     * handlers, it leaves temp_task_id unchanged.
     */
    public void handleGrantActivateAccountError (VolleyError error, PendingIntent objPending){
    	FihVolleyError fihVolleyError = new FihVolleyError(error, m_context);
		LogTool.d(TAG, "Status code = " + fihVolleyError.getStatusCode() + 
				",Error = " + fihVolleyError.getError() + 
				", Description = " + fihVolleyError.getError_description());
		SendResult(ACTION_ACTIVATESMS, fihVolleyError.getError(), fihVolleyError.getError_description(), objPending);
		
    }

}
