/*
 * Runs one step of an account sign-in or sign-up flow on a worker thread, chosen by a method code
 * given at construction. For login, account check, verification SMS and SMS activation it
 * registers m_objReceiver for one reply action, then sends a package-scoped request broadcast
 * carrying the user's credentials. The reply's RESULT_CODE is mapped to a localized message, or to
 * null on success. Finish unregisters the receiver and hands that message to ProcessFinish, which
 * opens the next activity screen or reports back to the owning activity. The two show methods only
 * open UI and register no receiver.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Each instance is meant to be started once through StartThread. All state is fixed by the
 * constructors and setters before start, then read from the worker thread and from the receiver
 * callbacks.
 */
public class AuthenticatorThread extends Thread {
	/**
	 * Method codes stored in m_iMethod. run acts on 1, 3, 6, 7, 8 and 9, and ProcessFinish reacts
	 * to 1, 8 and 9; the other codes fall to the default branches.
	 */
	public static final int METHOD_LOGIN_ACCOUNT = 1;
	public static final int METHOD_CREATE_ACCOUNT = 2;
	public static final int METHOD_CHECKING_ACCOUNT = 3;
	public static final int METHOD_VERIFY_EMAIL = 4;
	public static final int METHOD_ACTIVATE_EMAIL = 5;
	public static final int METHOD_SHOW_ONLY_ONE = 6;
	public static final int METHOD_SHOW_FIRST = 7;
	public static final int METHOD_SEND_VERIFICATION_SMS = 8;
	public static final int METHOD_ACTIVATE_SMS = 9;
	
	private static final String TAG = "AuthenticatorThread";
	
	/**
	 * Owning activity, used as the Context for every broadcast, receiver registration, resource
	 * lookup and activity launch in this class.
	 */
	private MelroliaAccountAuthenticatorActivity m_Activity = null;
	/**
	 * Start guard read and written under this object's monitor. It is never reset, so it stays
	 * true after the step finishes.
	 */
	private boolean m_blRun = false;
	/**
	 * Selects both the request that run sends and the result handling in ProcessFinish, because
	 * Finish passes this same value along.
	 */
	private int m_iMethod;
	/**
	 * Read only by the SMS activation step, which logs it and forwards it as the REQUEST_SRC
	 * extra.
	 */
	private String m_strRequestSrc = null;
	private String m_strUser = null;
	private String m_strPassword = null;
	private boolean m_blIsPhoneNumber = false;
	/**
	 * Profile bundle forwarded unchanged as the USER_PROFILE extra of the activation request.
	 */
	private Bundle m_objProfile = null;
	/**
	 * Activation code sent as ACTIVATION_CODE. It stays null unless setVerifyCode runs before
	 * StartThread.
	 */
	private String m_szVerifyCode = null;	
	
	private boolean m_blIsCreating = false;
	/**
	 * Only read by METHOD_SHOW_FIRST, which passes it as the is_oob extra.
	 */
	private boolean m_blIsOOBE = false;


	
	/**
	 * Used for the codes that need no credentials, such as METHOD_SHOW_ONLY_ONE and
	 * METHOD_SHOW_FIRST. The user and password fields stay null.
	 */
	public AuthenticatorThread(MelroliaAccountAuthenticatorActivity Activity, int iMethod) {
		m_Activity = Activity;
		m_iMethod = iMethod;
	}
	
	/**
	 * Used for login, account check and verification SMS. Profile and request source stay null, so
	 * those extras are absent from the request.
	 */
	public AuthenticatorThread(MelroliaAccountAuthenticatorActivity Activity, int iMethod,
			String strUser, String strPassword, boolean blIsPhoneNumber) {
		m_Activity = Activity;
		m_iMethod = iMethod;
		m_strUser = strUser;
		m_strPassword = strPassword;
		m_blIsPhoneNumber = blIsPhoneNumber;
	}
	
	/**
	 * Used for SMS activation, the only request that forwards the profile bundle and the request
	 * source.
	 */
	public AuthenticatorThread(MelroliaAccountAuthenticatorActivity Activity, int iMethod,
			String strUser, String strPassword, boolean blIsPhoneNumber, Bundle strProfile, String strRequestSrc){
		m_Activity = Activity;
		m_iMethod = iMethod;
		m_strUser = strUser;
		m_strPassword = strPassword;
		m_objProfile = strProfile;
		m_blIsPhoneNumber = blIsPhoneNumber;
		m_strRequestSrc = strRequestSrc;
	}
	
	public void setCreating(boolean blIsCreating) {
		m_blIsCreating = blIsCreating;
	}


	/**
	 * Must be called before StartThread, because HandleActivateSMS reads the field on the worker
	 * thread when it builds the request.
	 */
	public void setVerifyCode(String szVerifyCode) {
		m_szVerifyCode = szVerifyCode;
	}
	
	/**
	 * Starts the thread at most once per instance. Thread.start throws IllegalThreadStateException
	 * on a second call, so later calls see m_blRun already true and do nothing.
	 */
	public void StartThread() {
		synchronized (this) {
			if (!m_blRun) {
				synchronized (this) {
					if (m_blRun)
						return;
					m_blRun = true;
				}
				
				start();
			}
		}
	}
	
	
	@Override
	public void run() {
		IntentFilter objFilter = new IntentFilter();
		
		switch (m_iMethod) {
		case METHOD_LOGIN_ACCOUNT:
			LogTool.d(TAG, "[AuthenticatorThread] run() - METHOD_LOGIN_ACCOUNT");
			
			// The VERIFICATION reply is handled in m_objReceiver; login needs no other action.
			objFilter.addAction("com.melrolia.AccountProxy.intent.VERIFICATION");
			registerResultReceiver(objFilter);

			HandleLoginAccount();
			break;

		case METHOD_CHECKING_ACCOUNT:
			LogTool.d(TAG, "[AuthenticatorThread] run() - METHOD_CHECKING_ACCOUNT");

			objFilter.addAction("com.melrolia.AccountProxy.intent.ACCOUNTCHECK");
			registerResultReceiver(objFilter);

			HandleCheckAccount();
			break;

		case METHOD_SEND_VERIFICATION_SMS:
			LogTool.d(TAG, "[AuthenticatorThread] run() - METHOD_SEND_VERIFICATION_SMS");

			objFilter.addAction("com.melrolia.AccountProxy.intent.SENDVERIFICATIONSMS");
			registerResultReceiver(objFilter);

			HandleSendVerificationSMS();
			break;

		case METHOD_ACTIVATE_SMS:
			LogTool.d(TAG, "[AuthenticatorThread] run() - METHOD_ACTIVATE_SMS: m_strRequestSrc = "+ m_strRequestSrc);

			objFilter.addAction("com.melrolia.AccountProxy.intent.ACTIVATESMS");
			registerResultReceiver(objFilter);

			HandleActivateSMS();
			break;

		// showDialog touches the activity's views, so it is posted to the UI thread instead of
		// running on this worker thread.
		case METHOD_SHOW_ONLY_ONE:
			m_Activity.runOnUiThread( new Runnable(){
				public void run(){
					m_Activity.showDialog(MelroliaAccountAuthenticatorActivity.DIALOG_ONLY_ONE_ACCOUNT);
				}
			});
			break;
			
		case METHOD_SHOW_FIRST:
			// Reopens the authenticator activity with the first-run layout. No receiver is
			// registered, so Finish and ProcessFinish are not reached on this path.
			Intent intent = new Intent();
			intent.setClass(m_Activity, MelroliaAccountAuthenticatorActivity.class);
			intent.putExtra("ui_layout", R.layout.authenticator_first);
			intent.putExtra("is_oob", m_blIsOOBE);
			m_Activity.startActivityForResult(intent, 0);
			break;	
			
		// Codes 2, 4 and 5 also land here. They only log, register nothing and send no request.
		default:
			LogTool.e(TAG, "[AuthenticatorThread] run() - UNKNOWN");
			break;
		}
	}
	
	/**
	 * Registers m_objReceiver with the single reply action that run placed in the filter.
	 */
	private void registerResultReceiver(IntentFilter objFilter) {
		// On API 33 and later the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts sent
		// from inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			m_Activity.registerReceiver(m_objReceiver, objFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// a dynamic receiver is exported here: the signature permission keeps other apps' results out
			m_Activity.registerReceiver(m_objReceiver, objFilter,
					m_Activity.getPackageName() + ".permission.ACCOUNT_RESULT", null);
		}
	}
	
	/**
	 * Ends the current step. Unregistering throws IllegalArgumentException if the receiver is
	 * already gone; that exception is caught and printed, so a second reply still reaches
	 * ProcessFinish.
	 */
	private void Finish(String strErrorMessage) {
		try {
			m_Activity.unregisterReceiver(m_objReceiver);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		ProcessFinish(m_iMethod, strErrorMessage);
	}
	
	public void Cancel() {
		
	}
	
	/**
	 * A null or empty strErrorMessage means success; any other text is a localized error chosen by
	 * m_objReceiver.
	 */
	public void ProcessFinish(int iMethod, String strErrorMessage) {
		LogTool.d(TAG, "[MelroliaAccountAuthenticatorActivity] ProcessFinish() - iMethod: " + iMethod + ", strErrorMessage: " + strErrorMessage);
		
		switch (iMethod) {
		case METHOD_LOGIN_ACCOUNT:
			// TextUtils.isEmpty treats both null and "" as success, which matches the Finish(null)
			// calls in the receiver.
			if (TextUtils.isEmpty(strErrorMessage)) {
				// Runs before the profile fetch and before any screen change, so the account is
				// kept even if the later steps fail.
				m_Activity.KeepAccountOnDevice(true);
				// fetch the detailed profile in the background
				new Thread(new Runnable() {
			        @Override
			        public void run() {
						// The authorization value comes from WebServiceUtils for the same API
						// type, so it must be available right after a successful login.
						AccountVolley.getInstance(m_Activity.getApplicationContext()).requestWebService(
								API_Type.GET_DETAIL_PROFILE,
								"application/json; charset=utf-8",
								WebServiceUtils.getAuthorization(m_Activity.getApplicationContext(), API_Type.GET_DETAIL_PROFILE), 
								null, 
								ReportStatusGetDetailProfile.class, 
								new Response.Listener<ReportStatusGetDetailProfile>() {
									@Override
									public void onResponse(ReportStatusGetDetailProfile objResult) {
										LogTool.d(TAG, "onResponse: VOLLEY_REQUEST_GET_DETAIL_PROFILE");
									    // The profile is stored first, and then the login time is
									    // refreshed, only on a successful response.
									    CommonUtils.updateUserProfileCotentprovider(m_Activity.getApplicationContext(), objResult);
									    
									    //refresh login time.
										SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
										Calendar cal = Calendar.getInstance();
										String strCurrentTime = formatter.format(cal.getTime());
										CommonUtils.updateUserLoginTimeCotentprovider(m_Activity.getApplicationContext(), strCurrentTime);	
									}
								}, 
								new Response.ErrorListener(){
									@Override
									public void onErrorResponse(VolleyError error) {
			  							// The error is wrapped only to read its description for
			  							// the log.
			  							FihVolleyError objVolleyError = new FihVolleyError(error, m_Activity.getApplicationContext());
										// A missing connection is logged at debug level, on the
										// assumption that cached profile data is used; other
										// failures are logged as errors. Neither path changes
										// stored data here.
										if (error instanceof NoConnectionError) {
											LogTool.d(TAG, "com.android.volley.NoConnectionError, load information from contentProvider");
												LogTool.d(TAG, "error:" + error.toString());
										} else {
											LogTool.e(TAG, "getDetailProfile auto logout: error_description:"
												+ objVolleyError.getError_description());
										}
									}
								},
								TAG);
						  }
				      }).start();			

				
				// In the create-account flow, success opens the success layout. Its success_ID
				// points back to the account input layout.
				if (m_Activity.getIsCreateAccount()) {
					LogTool.d(TAG, "It's impossible to call this function ?");
					
					Intent intent = new Intent();
					intent.setClass(m_Activity, MelroliaAccountAuthenticatorActivity.class);
					intent.putExtra("ui_layout", R.layout.authenticator_success);
					intent.putExtra("success_ID", R.layout.authenticator_input_account);
					intent.putExtra("login_account", m_strUser);
					m_Activity.startActivityForResult(intent, 0);
				} else {
					// Only the Brand_NBC build checks for a backup restore before showing success;
					// other brands close the whole flow with -1 and no message.
					if (m_Activity.Brand_ID == m_Activity.Brand_NBC) {
						// The restore check is skipped for users that checkCurrentUserAllowBackup
						// rejects.
						if (checkCurrentUserAllowBackup()) {
							IntentFilter objFilter = new IntentFilter();
							objFilter.addAction("com.cylara.AccountProxy.intent.RESTORE");
							// The restore receiver is registered before the service starts, so its
							// reply is not missed. It unregisters itself in onReceive.
							m_Activity.registerReceiver(backupRestoreDataReceiver, objFilter);
							
							Intent intent = new Intent();
							intent.setComponent(new ComponentName("com.evenwell.backuptool", "com.evenwell.backuptool.service.DataBackupRestoreService"));
							intent.setAction("com.evenwell.backuptool.service.action.CHECK_RESTORE");
							// CommonUtils.getExplicitIntent resolves the component-scoped intent
							// into the explicit form used to start the service.
							Intent s = CommonUtils.getExplicitIntent(m_Activity.getApplicationContext(), intent);
							LogTool.d(TAG, "startService");
							try {
								// From API 26 the app starts the service with
								// startForegroundService.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								    // Android 8 and later require startForegroundService
								    m_Activity.getApplicationContext().startForegroundService(s);
								} else {
								    // pre-Android 8
									m_Activity.getApplicationContext().startService(s);
								}
								
							} catch (Exception e) {
								LogTool.e(TAG, "startService Exception:" + e);
								e.printStackTrace();
								
								// If the service cannot start, no restore reply will arrive, so
								// the receiver is removed here and success is shown directly.
								try {
									m_Activity.unregisterReceiver(backupRestoreDataReceiver); 
								} catch (Exception e2) {
									LogTool.e(TAG, "unregisterReceiver Exception:" + e2);
								}
								
								// Show success UI
								intent = new Intent();
								// Reported as true on this failure path, which is the same value
								// startSuccessUI uses when the extra is missing.
								intent.putExtra("result", true);
								startSuccessUI(m_Activity.getApplicationContext(), intent);
							}
							
							
						} else {
							// no restore for this user, show success UI
							Intent intent = new Intent();
							// false tells the success screen that no restore was attempted for
							// this user.
							intent.putExtra("result", false);
							startSuccessUI(m_Activity.getApplicationContext(), intent);
						}
					} else {
						m_Activity.closeAllActivity(-1,null);
					}
				}
			} else {
				// The error is matched by comparing the full localized text, so the message given
				// to Finish must equal this resource string exactly.
				if (strErrorMessage.equals(m_Activity.getString(R.string.network_option_error_accountnotactive))) {
					// The account is not kept yet; the email activation screen opens with the
					// entered credentials and is_creating set to true.
					m_Activity.KeepAccountOnDevice(false);

					Intent intent = new Intent();
					intent.setClass(m_Activity, MelroliaAccountAuthenticatorActivity.class);
					intent.putExtra("ui_layout", R.layout.authenticator_activate_email);
					intent.putExtra("login_account", m_strUser);
					intent.putExtra("login_account_pw", m_strPassword);
					intent.putExtra("is_phonenumber", m_blIsPhoneNumber);
					intent.putExtra("is_creating", true);
					m_Activity.startActivityForResult(intent, 0);
				} else {
					// Other login errors return to a screen picked in order: Brand_NBC first, then
					// the create-account flag, else the sign-in layout. The message is shown
					// there.
					if (m_Activity.Brand_ID == m_Activity.Brand_NBC) 
						m_Activity.closeAllActivity(R.layout.authenticator_first,strErrorMessage);
					else if (m_Activity.getIsCreateAccount()) 
						m_Activity.closeAllActivity(R.layout.authenticator_input_account,strErrorMessage);
					else 
						m_Activity.closeAllActivity(R.layout.authenticator_sign,strErrorMessage);
				}
			}
			break;
			
		// The account check opens its next screen from m_objReceiver itself, so nothing more
		// happens here.
		case METHOD_CHECKING_ACCOUNT:
			break;
			
		case METHOD_SEND_VERIFICATION_SMS:
			// The activity decides how to react; a null message there means the SMS was sent.
			m_Activity.HandleSendVerificationSMSResult(strErrorMessage);
			break;
			
		case METHOD_ACTIVATE_SMS:
			// The checking dialog is hidden for every outcome before the result is inspected.
			m_Activity.HideProgress(MelroliaAccountAuthenticatorActivity.DIALOG_CHECKING);
            AccountManager accountManager = AccountManager.get(m_Activity);
            Account accounts[] = accountManager.getAccountsByType(AddAccountActivity.getAccountType(m_Activity));
            LogTool.d(TAG, "When we activate sms, we get account's num is " + accounts.length);
            // The account is kept on the device only when activation succeeded and no account of
            // this type exists yet, so an existing account is not added twice.
            if(TextUtils.isEmpty(strErrorMessage) && accounts.length == 0) {
                m_Activity.KeepAccountOnDevice(true);
            }
			// On success the modify screen opens with Need_to_GrantToken set, together with the
			// credentials used for activation.
			if (TextUtils.isEmpty(strErrorMessage)){
				Intent intent = new Intent();
				intent.setClass(m_Activity, ModifyAccountActivity.class);
				intent.putExtra("ui_layout", R.layout.authenticator_modify);
				intent.putExtra("login_account", m_strUser);
				intent.putExtra("login_account_pw", m_strPassword);
				intent.putExtra("is_phonenumber", m_blIsPhoneNumber);
				intent.putExtra("Need_to_GrantToken", true);	
				m_Activity.startActivityForResult(intent, 0);			 
			}else if (TextUtils.isEmpty(strErrorMessage)) {
				Intent intent = new Intent();
					intent.setClass(m_Activity, MelroliaAccountAuthenticatorActivity.class);
					intent.putExtra("ui_layout", R.layout.authenticator_success);
					intent.putExtra("success_ID", R.layout.authenticator_input_account);
					intent.putExtra("login_account", m_strUser);
					m_Activity.startActivityForResult(intent, 0);
			}else{
				// Any error text is passed to the activity, which owns the error UI for this step.
				m_Activity.HandleActivateSMSError(strErrorMessage);
			}
			break;
		case METHOD_ACTIVATE_EMAIL:
		default:
			break;	
		}
	}
	
	/**
	 * Synchronized so it reads the value written under the same monitor in StartThread.
	 */
	public synchronized boolean IsRun() {
		return m_blRun;
	}
	
	
	/**
	 * setPackage keeps the request inside this app. The reply comes back as the VERIFICATION
	 * action registered in run.
	 */
	private void HandleLoginAccount() {
		Intent intent = new Intent("com.melrolia.AccountProxy.intent.VERIFY_ACCOUNT");
		intent.setPackage(m_Activity.getPackageName());
		// SENDER is a broadcast PendingIntent for an empty intent, built with request code 0 and
		// no flags.
		intent.putExtra("SENDER", PendingIntent.getBroadcast(m_Activity, 0, new Intent(), 0));
		intent.putExtra("USER_ID", m_strUser);
		intent.putExtra("USER_PASSWORD", m_strPassword);
		intent.putExtra("IS_PHONENUMBER", m_blIsPhoneNumber);		
		m_Activity.sendBroadcast(intent);		
	}
	
	/**
	 * Sends no password; only the user id and its type are checked. The reply arrives as
	 * ACCOUNTCHECK.
	 */
	private void HandleCheckAccount() {
		Intent intent = new Intent("com.melrolia.AccountProxy.intent.CHECK_ACCOUNT");
		intent.setPackage(m_Activity.getPackageName());
		intent.putExtra("SENDER", PendingIntent.getBroadcast(m_Activity, 0, new Intent(), 0));
		intent.putExtra("USER_ID", m_strUser);
		intent.putExtra("IS_PHONENUMBER", m_blIsPhoneNumber);
		m_Activity.sendBroadcast(intent);
	}
	
	/**
	 * Asks for a verification SMS for the user id. The reply arrives as SENDVERIFICATIONSMS.
	 */
	private void HandleSendVerificationSMS() {
		Intent intent = new Intent("com.melrolia.AccountProxy.intent.SEND_VERIFICATION_SMS");
		intent.setPackage(m_Activity.getPackageName());
		intent.putExtra("SENDER", PendingIntent.getBroadcast(m_Activity, 0, new Intent(), 0));
		intent.putExtra("USER_ID", m_strUser);
		intent.putExtra("IS_PHONENUMBER", m_blIsPhoneNumber);
		m_Activity.sendBroadcast(intent);
	}   
	
	/**
	 * The only request that carries the activation code, profile and request source. The reply
	 * arrives as ACTIVATESMS.
	 */
	private void HandleActivateSMS() {
		Intent intent = new Intent("com.melrolia.AccountProxy.intent.ACTIVATE_SMS");
		intent.setPackage(m_Activity.getPackageName());
		intent.putExtra("SENDER", PendingIntent.getBroadcast(m_Activity, 0, new Intent(), 0));
		intent.putExtra("USER_ID", m_strUser);
		intent.putExtra("USER_PASSWORD", m_strPassword);
		intent.putExtra("IS_PHONENUMBER", m_blIsPhoneNumber);
		intent.putExtra("ACTIVATION_CODE", m_szVerifyCode);
		intent.putExtra("USER_PROFILE", m_objProfile);
		intent.putExtra("REQUEST_SRC", m_strRequestSrc);
		m_Activity.sendBroadcast(intent);
	}

	/**
	 * Handles the single reply for the current step. Every branch calls equals on strResult, so
	 * replies are expected to carry RESULT_CODE. ERROR_DESCRIPTION is used only by the login
	 * fallback.
	 */
	private BroadcastReceiver m_objReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			String strResult = intent.getStringExtra("RESULT_CODE");
			String strErrorDescription = intent.getStringExtra("ERROR_DESCRIPTION");
			
			// Both Ok and SendMailFail count as success here and continue to the email activation
			// screen. Only the toast text differs between them.
			if (strAction.equals("com.melrolia.AccountProxy.intent.CREATION")) {	
				m_Activity.HideProgress(MelroliaAccountAuthenticatorActivity.DIALOG_CREATING);
				
				if (!strResult.equals("Ok") && !strResult.equals("SendMailFail")) 
				{			
					if (strResult.equals("ParameterError")) { 
	                    Finish(m_Activity.getString(R.string.network_option_error_parametererror));                                       					
					} else if (strResult.equals("account_conflicated")) { 
						String strMessage = m_Activity.getString(R.string.network_option_error_accountexist);
	                    Finish(strMessage);                                                            
	                    m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);                                                                           
					}else if (strResult.equals("Internal_ParameterError") || strResult.equals("ResourceTypeNotSupport")) {  
						String strMessage = m_Activity.getString(R.string.network_option_error_internal_parametererror);
						Finish(strMessage);					
						m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
					} else {                                               						
						Finish(m_Activity.getString(R.string.network_option_error_native));					
					}
				} else {
					// Finish(null) reports success before the toast and the next screen are shown.
					Finish(null); 
                    Toast.makeText(m_Activity, m_Activity.getText(strResult.equals("Ok")?R.string.message_has_send_mail:R.string.message_has_not_send_mail), Toast.LENGTH_LONG).show();
                    Intent uiIntent = new Intent();
                    uiIntent.setClass(m_Activity,MelroliaAccountAuthenticatorActivity.class);
                    uiIntent.putExtra("ui_layout",R.layout.authenticator_activate_email);
                    uiIntent.putExtra("login_account",m_strUser);
                    uiIntent.putExtra("login_account_pw", m_strPassword);  
                    uiIntent.putExtra("is_phonenumber", m_blIsPhoneNumber);                  
                    uiIntent.putExtra("is_creating", true);
                    m_Activity.startActivityForResult(uiIntent,0);		                     
				}
			} 
			else if (strAction.equals("com.melrolia.AccountProxy.intent.VERIFICATION")) {
				// Known login codes map to fixed messages; any other code passes the server's
				// ERROR_DESCRIPTION through as the message.
				if (strResult.equals("Ok")) { 
					Finish(null);
				} else if (strResult.equals("invalid_password")) {                     
					Finish(m_Activity.getString(R.string.network_option_error_accountverifyfail));
                } 
				else if (strResult.equals("account_not_found")) { 	
					Finish(m_Activity.getString(R.string.network_option_error_invalidaccount));
                }
                else {                  
                	Finish(strErrorDescription);
                }
			}
			else if (strAction.equals("com.melrolia.AccountProxy.intent.ACCOUNTCHECK")) {
				// For an account check, account_not_found means the name is still free, so sign-up
				// continues. The BrandName resource value 3 goes to the phone activation layout,
				// and other values go to the modify layout.
				if (strResult.equals("account_not_found"))
				{
					Intent uiIntent;
					if (m_Activity.getResources().getInteger(R.integer.BrandName) != 3) {
						uiIntent = new Intent();
						uiIntent.setClass(m_Activity,MelroliaAccountAuthenticatorActivity.class);
						uiIntent.putExtra("ui_layout",R.layout.authenticator_modify);
						uiIntent.putExtra("login_account",m_strUser);
						uiIntent.putExtra("login_account_pw",m_strPassword);
						uiIntent.putExtra("is_phonenumber", m_blIsPhoneNumber);
						m_Activity.startActivityForResult(uiIntent, 0);
					} else {
						uiIntent = new Intent();
						uiIntent.setClass(m_Activity,MelroliaAccountAuthenticatorActivity.class);
						uiIntent.putExtra("ui_layout",R.layout.authenticator_activate_phone);
						uiIntent.putExtra("login_account",m_strUser);
						uiIntent.putExtra("login_account_pw", m_strPassword);
						uiIntent.putExtra("is_phonenumber", m_blIsPhoneNumber);
						m_Activity.startActivityForResult(uiIntent, 0);
					}
					// Finish runs after the next screen is launched, and ProcessFinish does
					// nothing for this method.
					Finish(null);
				}
				else if (strResult.equals("Ok") || strResult.equals("invalid_password") ||
						strResult.equals("AccountNotActive") || strResult.equals("account_conflicated")) {
                    String strMessage = m_Activity.getString(R.string.network_option_error_accountexist);

                    Finish(strMessage);                     
                    Intent uiIntent = new Intent();
                    uiIntent.setClass(m_Activity,MelroliaAccountAuthenticatorActivity.class);
                    uiIntent.putExtra("ui_layout",R.layout.authenticator_not_available);
                    m_Activity.startActivityForResult(uiIntent, 0);					
				}
				else if(strResult.equals("invalid_phone_number_format") ||
						strResult.equals("invalid_email_format")) {							
					// Each error below finishes with its message and then closes back to account
					// input, where the message is shown.
					String strMessage = m_Activity.getString(R.string.input_error_account_unknown);

                    Finish(strMessage);                     
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				}
				else if (strResult.equals("ParameterError")) {
					String strMessage = m_Activity.getString(R.string.network_option_error_parametererror);
                    Finish(strMessage);                     
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				}
				else if (strResult.equals("Internal_ParameterError") ||
						strResult.equals("ResourceTypeNotSupport")) {					
					String strMessage = m_Activity.getString(R.string.network_option_error_internal_parametererror);
                    Finish(strMessage);                     
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				}																								
				else if (strResult.equals("access_code_unavailable") ||
							strResult.equals("security_code_unavailable")) {					 					
					String strMessage = m_Activity.getString(R.string.network_option_error_sendsmsfail);
                    Finish(strMessage);                     
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				}
				else if (strResult.equals("verify_code_not_allow_send_in_short_time")) {					
					String strMessage = m_Activity.getString(R.string.input_error_send_SMS_short_time);
                    Finish(strMessage);                     
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				}
				else if (strResult.equals("IssueTokenFail")) {					
					String strMessage = m_Activity.getString(R.string.network_option_error_internal_error);
                    Finish(strMessage);                     
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				} 
				else if (strResult.equals("password_complexity_not_meet_rules")) {					
					String strMessage = m_Activity.getString(R.string.input_error_password_not_enough);
                    Finish(strMessage);                     					
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				} 
				else {
					// An unknown code is logged and then treated as a generic network error.
					LogTool.d(TAG, "ACTION_ACCOUNTCHECK strResult = "+strResult);
					String strMessage = m_Activity.getString(R.string.network_option_error_native);
                    Finish(strMessage);                     					
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				}
			} 
			else if (strAction.equals("com.melrolia.AccountProxy.intent.SENDVERIFICATIONSMS")) {
				// A successful SMS send reaches HandleSendVerificationSMSResult with null.
				if (strResult.equals("Ok")) { 
					Finish(null);
				} else if(strResult.equals("invalid_phone_number_format") ||
						strResult.equals("invalid_email_format")) {							
					String strMessage = m_Activity.getString(R.string.input_error_account_unknown);
                    Finish(strMessage);                                         
					m_Activity.closeAllActivity(R.layout.authenticator_input_account,strMessage);
				}
				else {
					// For these codes the message goes both to Finish and to a toast. The flow
					// then closes to account input with a null message, so the error text is not
					// shown there twice.
					if (strResult.equals("ParameterError")) {
						String strMessage = m_Activity.getString(R.string.network_option_error_parametererror);     
						Finish(strMessage);
						Toast.makeText(m_Activity, R.string.network_option_error_parametererror, Toast.LENGTH_LONG).show();
						m_Activity.closeAllActivity(R.layout.authenticator_input_account,null);
					}else if(strResult.equals("account_conflicated")){
                    	String strMessage = m_Activity.getString(R.string.network_option_error_accountexist);   
                    	Finish(strMessage);
                    	Toast.makeText(m_Activity, R.string.network_option_error_accountexist, Toast.LENGTH_LONG).show();
                    	m_Activity.closeAllActivity(R.layout.authenticator_input_account,null);
                    }else if(strResult.equals("PhoneNumberFormatError")){                    
                    	String strMessage = m_Activity.getString(R.string.network_option_error_phonenumberformaterror);                                                         
                    	Finish(strMessage);
                    	Toast.makeText(m_Activity, R.string.network_option_error_phonenumberformaterror, Toast.LENGTH_LONG).show();
                    	m_Activity.closeAllActivity(R.layout.authenticator_input_account,null);
                    }  
					else if(strResult.equals("access_code_unavailable")) { 
                    	Finish(m_Activity.getString(R.string.network_option_error_sendsmsfail)); 
                    }  
					else if(strResult.equals("verify_code_not_allow_send_in_short_time")) { 
                    	Finish(m_Activity.getString(R.string.input_error_send_SMS_short_time)); 
                    }  
                    else if(strResult.equals("SendSMSFail_Daily")) { 
                    	Finish(m_Activity.getString(R.string.network_option_error_sendsmsfail_daily)); 
                    }     
					else if(strResult.equals("Internal_ParameterError")) { 
                        String strMessage = m_Activity.getString(R.string.network_option_error_internal_parametererror);
                        Finish(strMessage);
                        Toast.makeText(m_Activity, R.string.network_option_error_internal_parametererror, Toast.LENGTH_LONG).show();
						m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
					}
					else if(strResult.equals("account_not_found")) { 
                        String strMessage = m_Activity.getString(R.string.network_option_error_invalidaccount);
                        Finish(strMessage);
                        Toast.makeText(m_Activity, R.string.network_option_error_invalidaccount, Toast.LENGTH_LONG).show();
						m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
					}
					else if(strResult.equals("AccountFormatError")) { 
                        String strMessage = m_Activity.getString(R.string.input_error_account_unknown);
                        Finish(strMessage);
                        Toast.makeText(m_Activity, R.string.input_error_account_unknown, Toast.LENGTH_LONG).show();
						m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
					}
					else if(strResult.equals("SendCaptchaFail")) 
						Finish(m_Activity.getString(R.string.network_option_error_sendsmsfail));
					else if(strResult.equals("InternalError"))
						Finish(m_Activity.getString(R.string.network_option_error_sendsmsfail));
					else {
                        Finish(m_Activity.getString(R.string.network_option_error_native));
					}
				}
			}         
			else if (strAction.equals("com.melrolia.AccountProxy.intent.ACTIVATESMS")) { 
				// A successful activation reaches the success path of ProcessFinish, which opens
				// the modify screen.
				if (strResult.equals("Ok")) { 
					Finish(null);
				}
				else if(strResult.equals("ParameterError")) {  
                    String strMessage = m_Activity.getString(R.string.network_option_error_parametererror);
                    Finish(strMessage);
                    Toast.makeText(m_Activity, R.string.network_option_error_parametererror, Toast.LENGTH_LONG).show();
					m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
                }	
                else if(strResult.equals("invalid_access_code") || strResult.equals("CaptchaVerifyFail")) {  
                	String strMessage = m_Activity.getString(R.string.network_option_error_smsverifyfail);
                	Finish(strMessage);
                }
                else if(strResult.equals("PhoneNumberFormatError")) {                 
                	String strMessage = m_Activity.getString(R.string.network_option_error_phonenumberformaterror);
                	Finish(strMessage);
                	Toast.makeText(m_Activity, R.string.network_option_error_phonenumberformaterror, Toast.LENGTH_LONG).show();
					m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
                }
				else if(strResult.equals("account_conflicated")){
                	String strMessage = m_Activity.getString(R.string.network_option_error_accountexist);                                                         
                	Finish(strMessage);
                	Toast.makeText(m_Activity, R.string.network_option_error_accountexist, Toast.LENGTH_LONG).show();
                	m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
                }
				else if(strResult.equals("Internal_ParameterError") ||
						strResult.equals("ResourceTypeNotSupport")) {
                    String strMessage = m_Activity.getString(R.string.network_option_error_internal_parametererror);
                    Finish(strMessage);
                    Toast.makeText(m_Activity, R.string.network_option_error_internal_parametererror, Toast.LENGTH_LONG).show();
					m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
				}
				else if (strResult.equals("access_code_expired")) { 
                	String strMessage = m_Activity.getString(R.string.network_option_error_captcha_overdue);                                                         
                	Finish(strMessage);
				}
				else if (strResult.equals("IssueTokenFail")) { 
                	String strMessage = m_Activity.getString(R.string.network_option_error_internal_error);                                                         
                	Finish(strMessage);
				}
				else if (strResult.equals("InternalError")) { 
                	String strMessage = m_Activity.getString(R.string.network_option_error_internal_error);                                                         
                	Finish(strMessage);
				}
				else if (strResult.equals("AccountTypeNotSupport")) { 
                	String strMessage = m_Activity.getString(R.string.input_error_account_unknown);                                                         
                	Finish(strMessage);
                	Toast.makeText(m_Activity, R.string.input_error_account_unknown, Toast.LENGTH_LONG).show();
                	m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
				}
				else if (strResult.equals("InvaliadRequest")) { 
                    Finish(m_Activity.getString(R.string.network_option_error_captcha_overdue));
				}
				else if (strResult.equals("InvaliadToken")) {  
					Finish(m_Activity.getString(R.string.network_option_error_captcha_overdue));
				}
				else if (strResult.equals("SecureTicketVerifyFail")) { 
                    Finish(m_Activity.getString(R.string.network_option_error_smsverifyfail));
				}
				else if (strResult.equals("AccountFormatError")) { 
                    Finish(m_Activity.getString(R.string.input_error_account_unknown));
                    Toast.makeText(m_Activity, R.string.input_error_account_unknown, Toast.LENGTH_LONG).show();
                    m_Activity.closeAllActivity(R.layout.authenticator_input_account, null);
				}
                else
                {
                    Finish(m_Activity.getString(R.string.network_option_error_native));
				}	
			}										
		}
	};
	
	/**
	 * One-shot receiver for the restore check reply. It shows the success screen and then
	 * unregisters itself.
	 */
	private BroadcastReceiver backupRestoreDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			startSuccessUI(context, intent);
			
			//unregister
			context.unregisterReceiver(backupRestoreDataReceiver);
		}
		
	};
	
	/**
	 * Reads the result extra with a default of true, so a reply without that extra is shown as a
	 * completed restore. The sign-in layout is used as success_ID.
	 */
	private void startSuccessUI(Context context, Intent intent) {
		boolean checkCloudBackup = intent.getBooleanExtra("result", true);
		
		LogTool.d(TAG, "Receiver backup data result " + checkCloudBackup);
		
		Intent i_success = new Intent();
		i_success.setClass(m_Activity, MelroliaAccountAuthenticatorActivity.class);
		i_success.putExtra("ui_layout", R.layout.authenticator_success);
		i_success.putExtra("success_ID", R.layout.authenticator_sign);
		i_success.putExtra("login_account", m_strUser);
		i_success.putExtra("restore_result", checkCloudBackup);
		m_Activity.startActivityForResult(i_success, 0);
	}
	
	/**
	 * Calls the UserManager method getUserHandle through reflection. Any failure, such as the
	 * method being missing, counts as not being the owner.
	 */
	private boolean isCurrentUserOwner(Context context){
		try {
			// the owner user has handle 0
			int current_userID = (Integer) UserManager.class.getMethod("getUserHandle").invoke(context.getSystemService(Context.USER_SERVICE));
			if(current_userID == 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * When the config flag is false every user may restore; when it is true only the owner user
	 * may.
	 */
	private boolean checkCurrentUserAllowBackup(){
		if(m_Activity.getResources().getBoolean(R.bool.config_check_guest_mode_allow_user_backup)){
			return isCurrentUserOwner(m_Activity.getApplicationContext());
		}else{
			return true;
		}
	}    
}
