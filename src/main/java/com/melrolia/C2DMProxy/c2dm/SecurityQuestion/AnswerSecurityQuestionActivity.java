/*
 * Shows a security question, takes the user's typed answer, and sends it to one of three account
 * web service calls, chosen by intent flags read in onCreate. In forgot-password mode the question
 * text comes from the intent; in every other mode it is fetched from the server with GET_QUESTION.
 * Each request shows a waiting dialog, then runs on a new thread through AccountVolley. On success
 * the code either returns a task id or raw data to the caller with setResult, or opens the
 * set-question screen; on failure it turns server error codes into messages in m_error_tv. A
 * forgot-answer link, guarded against repeated clicks and gated on permissions and the network,
 * opens a separate screen whose result is forwarded in onActivityResult.
 */
package com.melrolia.C2DMProxy.c2dm.SecurityQuestion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusAccessTaskID;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetQuestion;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusSecurityTaskID;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements TextWatcher so the answer field re-checks the confirm button after each edit; only
 * afterTextChanged does any work.
 */
public class AnswerSecurityQuestionActivity extends SecurityQuestionBaseActivity implements TextWatcher {
	public static final String TAG = "AnswerSecurityQuestionActivity";
	private TextView m_error_tv;
	private TextView m_tvQuestion;	
	private EditText m_etAnswer;
	private TextView m_btnForgotAnswer;
	private Button m_btnConfirm;	
	private TextView m_btnBack;	
	/**
	 * Mode flags are set once in onCreate. The confirm handler tests them in a fixed order, so
	 * when more than one is true the first one tested wins.
	 */
	private boolean m_isGrantQuestionByQuestion;
	private boolean m_isGrantSecretByQuestion;	
	private boolean m_isGetFactorByAccount;
	private ProgressDialog m_progress_dialog;
	/**
	 * Boolean intent extras read in onCreate. The change-password and change-phone-number extras
	 * have no flag of their own; both switch on m_isGrantSecretByQuestion.
	 */
	public static final String INTENT_EXTRA_IS_UPDATE_QUESTION_BY_QUESTION = "intent_extra_is_update_question_by_question";
	public static final String INTENT_EXTRA_IS_UPDATE_SECRET_BY_QUESTION = "intent_extra_is_update_secret_by_question";
	public static final String INTENT_EXTRA_IS_CHANGE_PASSWORD = "intent_extra_is_change_password";
	public static final String INTENT_EXTRA_IS_FORGOT_PASSWORD = "intent_extra_is_forgot_password";
	public static final String INTENT_EXTRA_IS_CHANGE_PHONE_NUMBER = "intent_extra_is_change_phone_number";
	/**
	 * EXTRA_ACCOUNT and EXTRA_IS_QUESTION1 are read only on the forgot-password path. The account
	 * goes into the GET_FACTOR_BY_QUESTION body, and the question text is shown as given.
	 */
	public static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
	public static final String EXTRA_IS_PHONE = "EXTRP_IS_PHONE";
	public static final String EXTRA_IS_QUESTION1 = "EXTRA_IS_FROM_PASSWORD_QUESTION1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.d(TAG, "onCreate()");
		m_isGrantQuestionByQuestion = getIntent().getBooleanExtra(INTENT_EXTRA_IS_UPDATE_QUESTION_BY_QUESTION, false);
		m_isGrantSecretByQuestion = getIntent().getBooleanExtra(INTENT_EXTRA_IS_UPDATE_SECRET_BY_QUESTION, false);
		m_isGetFactorByAccount = getIntent().getBooleanExtra(INTENT_EXTRA_IS_FORGOT_PASSWORD, false);
		// Example: an intent carrying only intent_extra_is_change_password=true leaves the
		// question and factor flags false and sets the secret flag, so confirm calls
		// grantSecretByQuestion.
		if(getIntent().getBooleanExtra(INTENT_EXTRA_IS_CHANGE_PASSWORD, false))
			m_isGrantSecretByQuestion = true;
		if(getIntent().getBooleanExtra(INTENT_EXTRA_IS_CHANGE_PHONE_NUMBER, false))
			m_isGrantSecretByQuestion = true;
		LogTool.d(TAG, "m_isGrantQuestionByQuestion="+m_isGrantQuestionByQuestion);
		LogTool.d(TAG, "m_isGrantSecretByQuestion="+m_isGrantSecretByQuestion);
		LogTool.d(TAG, "m_isGetFactorByAccount="+m_isGetFactorByAccount);
		// Forgot-password mode hides the forgot-answer link and takes the question from the
		// intent; every other mode shows the link and requests the question from the server.
		if(m_isGetFactorByAccount){
			m_btnForgotAnswer.setVisibility(View.GONE);
			setFactorByAccount();
		}else{
			m_btnForgotAnswer.setVisibility(View.VISIBLE);
			getQuestionDescription();
		}

		/// Check network connection first.>>>>>>
               CheckNetworkAvailable(new CheckNetworkCallback(){
                      @Override
                      public void Connected() {
                             LogTool.i(TAG, "Network is connected!!!");
                      }
                      @Override
                      public void Cancel() {
                            // Cancel closes the screen, while Connected only logs. The question
                            // request above has already started by the time this check runs.
                            finish();
                      }
                });
		/// Check network connection first.<<<<<<
	}  
	
       @Override
	protected void onResume() {
		super.onResume();
		// Re-enables the forgot-answer link that its click handler disables, so after returning
		// from the forgot-answer screen, or from any other pause, it can be clicked again.
		m_btnForgotAnswer.setEnabled(true);
		LogTool.d(TAG, "onResume()");
		// Re-evaluates the confirm button for the current answer text; this also clears any error
		// message.
		checkButtonEnable();
	}
	@Override
	protected void onPause() {
		super.onPause();
		LogTool.d(TAG, "onPause()");		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogTool.d(TAG, "onDestroy()");		
	}
	
	@Override
	public void beforeTextChanged(CharSequence charsequence, int start, int before, int count) {
		
	}    
	@Override
	public void onTextChanged(CharSequence charsequence, int start, int before, int count) {
		
	}	
	@Override
	public void afterTextChanged(Editable editable) {
		checkButtonEnable();
	}
	
	/**
	 * Confirm is enabled for any non-empty answer, including one made only of spaces. Clearing
	 * m_error_tv here means each edit of the answer removes the last server error.
	 */
	public void checkButtonEnable() {
		
		int answerlength = m_etAnswer.getText().toString().length();
		m_btnConfirm.setEnabled((answerlength > 0));
		m_error_tv.setText("");
	}
	
	@Override
	protected void initViews() {
		setContentView(R.layout.activity_answer_security_question);
		setTitle(R.string.title_set_security_question_pwd);
		m_progress_dialog = new ProgressDialog(this);
		
		m_error_tv = (TextView)findViewById(R.id.activity_set_security_question_password_error_msg);
		m_etAnswer = (EditText)findViewById(R.id.answer_security_question_et_answer);
		m_etAnswer.addTextChangedListener(this);
		// Making the field focusable on touch and then returning false lets normal touch handling
		// continue, so the keyboard and cursor still appear.
		m_etAnswer.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
        });
		m_tvQuestion = (TextView)findViewById(R.id.answer_security_question_description);
		m_btnForgotAnswer = (TextView)findViewById(R.id.answer_security_question_forget_answer);
		m_btnForgotAnswer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Ignore repeated clicks; the button is enabled again in onResume()
				synchronized(AnswerSecurityQuestionActivity.this){
					if (!m_btnForgotAnswer.isEnabled()) {
						return;
					}
					m_btnForgotAnswer.setEnabled(false);
				}

				// On API level M and later every entry in PERMISSIONS is checked; a single missing
				// grant is enough to send the click into permission handling instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					boolean allGranted = true;
					for (String permission : PERMISSIONS) {
						if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
							allGranted = false;
						}
					}
					if (!allGranted) {
						// The forgot-answer action is stored in mPermissionCallBack as its
						// Connected() method; this handler does not call it itself, and Cancel
						// does nothing.
						mPermissionCallBack = new CheckNetworkCallback() {
							@Override
							public void Cancel() {}
							@Override
							public void Connected() {
								HandleForgetAnswerClick();
							}
						};
						// If shouldShowRequirePermission reports that a rationale is needed, a
						// dialog is shown using the name it returns; otherwise the system
						// permission request is made with request code 0.
						Bundle permissionBundle = shouldShowRequirePermission(PERMISSIONS);
						if (permissionBundle.getBoolean(NEED_PERMISSION_RATIONALE)) {
							showRequirePermissionDialog(permissionBundle.getString(NEED_PERMISSION_RATIONALE_NAME));
						} else {
							requestPermissions(PERMISSIONS, 0);
						}

						// Returning here skips the network check, and the link stays disabled
						// until the next onResume.
						return;
					}
				}
				// With every permission granted, the forgot-answer screen opens only when the
				// network check reports Connected. Cancel leaves the link disabled until onResume.
				CheckNetworkAvailable(new CheckNetworkCallback() {
					@Override
					public void Cancel() {}

					@Override
					public void Connected() {
						HandleForgetAnswerClick();
					}
				});
			}
		});
		
		m_btnConfirm = (Button)findViewById(R.id.answer_security_question_btn_confirm);
		m_btnConfirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Chooses one request by mode: question-by-question first, then secret, then
				// factor-by-account. With no flag set, the click only logs.
				if (m_isGrantQuestionByQuestion){
					grantQuestionByQuestion();
				}else if(m_isGrantSecretByQuestion){
					grantSecretByQuestion();
				}else if(m_isGetFactorByAccount){
					getFactorByQuestion();
				}else{
					LogTool.d(TAG, "onClick no condition to do things");
				}
			}
		});
		m_btnBack = (TextView)findViewById(R.id.answer_security_question_btn_back);
		m_btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}	
	
	/**
	 * Fetches the user's first security question with an authorized GET_QUESTION request that has
	 * no body. On success question1 goes into m_tvQuestion; on failure the server's error
	 * description is shown. Both callbacks dismiss the waiting dialog.
	 */
	private void getQuestionDescription(){
		showWaitingFIHAccountDialog();
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				AccountVolley.getInstance(getApplicationContext()).requestWebService(
						API_Type.GET_QUESTION,
						"application/json; charset=utf-8",
						WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.GET_QUESTION), 
						null, ReportStatusGetQuestion.class, new Response.Listener<ReportStatusGetQuestion>(){
					@Override
					public void onResponse(ReportStatusGetQuestion status) {
						dismissWaitingFIHAccountDialog();
                              			m_tvQuestion.setText(status.getQuestion1());
					}}, new Response.ErrorListener() {
			            @Override public void onErrorResponse(VolleyError error) {
						FihVolleyError fihError = new FihVolleyError(error, AnswerSecurityQuestionActivity.this);
                              			dismissWaitingFIHAccountDialog();
						String errorMsg = fihError.getError_description();
						m_error_tv.setText(errorMsg);
			            }
			        }, TAG);
			}			
		});
		thread.start();
	}
	
	/**
	 * Sends the typed answer as answer1 to GRANT_QUESTION_BY_QUESTION. On success the returned
	 * access task id is passed to the set-question screen and this activity finishes, so going
	 * back from that screen skips this one.
	 */
	private void grantQuestionByQuestion(){
		showWaitingFIHAccountDialog();
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("answer1", m_etAnswer.getText().toString());
				AccountVolley.getInstance(getApplicationContext()).requestWebService(
						API_Type.GRANT_QUESTION_BY_QUESTION,
						"application/json; charset=utf-8",
						WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.GRANT_QUESTION_BY_QUESTION), 
						map, ReportStatusAccessTaskID.class, new Response.Listener<ReportStatusAccessTaskID>(){
					@Override
					public void onResponse(ReportStatusAccessTaskID status) {
						String accessTaskid = status.getAccess_task_id();
						LogTool.d(TAG, "GRANT_QUESTION_BY_QUESTION: accessTaskid="+accessTaskid);
						// The action string names the set-question screen, and setPackage keeps
						// the intent inside this app.
						Intent intent = new Intent("com.hmdglobal.appstore.lite.accountproxy.SetSecurityQuestionActivity");
						intent.setPackage(getPackageName());
						intent.putExtra("intent_extra_access_task_id", accessTaskid);
						startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
						dismissWaitingFIHAccountDialog();
						finish();
					}}, new Response.ErrorListener() {
			            @Override public void onErrorResponse(VolleyError error) {
						FihVolleyError fihError = new FihVolleyError(error, getApplicationContext());
						// The return value here is discarded; only the error code read next
						// decides which message is shown.
						fihError.getError_description();
						String errorCode = fihError.getError();
                              			dismissWaitingFIHAccountDialog();
						// The known codes account_conflicated, account_not_found and
						// invalid_answer map to localized messages; invalid_token gets a dialog;
						// any other code shows the network_option_error_native string.
						if(errorCode.equals("account_conflicated")){
                                    			m_error_tv.setText(R.string.network_option_error_accountexist);
                              			}else if(errorCode.equals("account_not_found")){
                                    			m_error_tv.setText(R.string.network_option_error_invalidaccount);
                              			}else if(errorCode.equals("invalid_answer")){
                                    			m_error_tv.setText(R.string.network_option_error_answerverifyfail);
                             			}else if(errorCode.equals("invalid_token")){ // token rejected: tell the user and close this screen
							// The dialog is built on the UI thread, and only while the activity is
							// not already finishing. Back and outside touches cannot dismiss it,
							// so OK is the only way out, and OK finishes the activity.
							if (!isFinishing()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										m_error_tv.setText(R.string.network_option_error_invalid_token);
										new AlertDialog.Builder(AnswerSecurityQuestionActivity.this, 
											android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth).setTitle(R.string.brand_account).setMessage(String.format(getString(R.string.network_option_error_invalid_token))).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}}). setCancelable(false).show().setCanceledOnTouchOutside(false);
									}
								});
							}
			                       	}		
                             			else
                          		       		m_error_tv.setText(R.string.network_option_error_native);
						}
					}, TAG);
	        }	
		});
		thread.start();
	}

	/**
	 * Works like grantQuestionByQuestion but calls GRANT_SECURITY_BY_QUESTION and hands its result
	 * back to the calling activity instead of opening another screen.
	 */
	private void grantSecretByQuestion(){
		showWaitingFIHAccountDialog();
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
                   	// In change-phone-number mode the caller's intent_extra_security_task_id is
                   	// forwarded as security_task_id along with the answer; in change-password and
                   	// update-secret modes only answer1 is sent.
                   	if(getIntent().getBooleanExtra(INTENT_EXTRA_IS_CHANGE_PHONE_NUMBER, false)) {
				    	LogTool.d(TAG, "grantSecretByQuestion INTENT_EXTRA_IS_CHANGE_PHONE_NUMBER security_task_id = "+getIntent().getStringExtra("intent_extra_security_task_id"));
					map.put("security_task_id", getIntent().getStringExtra("intent_extra_security_task_id"));
                    	}
				map.put("answer1", m_etAnswer.getText().toString());
				AccountVolley.getInstance(getApplicationContext()).requestWebService(
						API_Type.GRANT_SECURITY_BY_QUESTION,
						"application/json; charset=utf-8",
						WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.GRANT_SECURITY_BY_QUESTION), 
						map, ReportStatusSecurityTaskID.class, new Response.Listener<ReportStatusSecurityTaskID>(){
					@Override
					public void onResponse(ReportStatusSecurityTaskID status) {
						String security_taskid = status.getSecurity_task_id();
						LogTool.d(TAG, "GRANT_SECURITY_BY_QUESTION: accessTaskid="+security_taskid);
						// Returns the new security task id with RESULT_OK, so the calling activity
						// receives it in its onActivityResult under intent_extra_security_task_id.
						Intent intent = new Intent();
                             			intent.putExtra("intent_extra_security_task_id", security_taskid);
                          			setResult(Activity.RESULT_OK, intent);
						dismissWaitingFIHAccountDialog();
						finish();
					}}, new Response.ErrorListener() {
			            @Override public void onErrorResponse(VolleyError error) {
						FihVolleyError fihError = new FihVolleyError(error, getApplicationContext());
						fihError.getError_description();
						String errorCode = fihError.getError();
                              			dismissWaitingFIHAccountDialog();
							// Uses the same error-code mapping as grantQuestionByQuestion,
							// including the uncancellable invalid_token dialog that finishes the
							// activity.
							if(errorCode.equals("account_conflicated")){
                                    			m_error_tv.setText(R.string.network_option_error_accountexist);
							}else if(errorCode.equals("account_not_found")){
                                    			m_error_tv.setText(R.string.network_option_error_invalidaccount);
							}else if(errorCode.equals("invalid_answer")){
                                    			m_error_tv.setText(R.string.network_option_error_answerverifyfail);
                             			}else if(errorCode.equals("invalid_token")){ // token rejected: tell the user and close this screen
								if (!isFinishing()) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
                                                   					m_error_tv.setText(R.string.network_option_error_invalid_token);
											new AlertDialog.Builder(AnswerSecurityQuestionActivity.this, 
												android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth).setTitle(R.string.brand_account).setMessage(String.format(getString(R.string.network_option_error_invalid_token))).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                   						@Override
                                   						public void onClick(DialogInterface dialog, int which) {
                                           						finish();
                                      				}}). setCancelable(false).show().setCanceledOnTouchOutside(false);
										}}); 
									}
							}else 
                     	       				m_error_tv.setText(R.string.network_option_error_native);
						}                 //end of onErrorResponse
					}, TAG);
	        	}	
		});
		thread.start();
	}
	
	/**
	 * In forgot-password mode the question text comes straight from the intent's
	 * EXTRA_IS_QUESTION1 value, so no server call is made for it.
	 */
	private void setFactorByAccount(){
		String question1 = getIntent().getStringExtra(EXTRA_IS_QUESTION1);
		m_tvQuestion.setText(question1);
	}
	
	/**
	 * Posts the intent's account and the typed answer to GET_FACTOR_BY_QUESTION, using the
	 * requestWebService form that takes a body map and a String listener and has no authorization
	 * argument. The raw response text is returned to the caller unparsed as
	 * intent_extra_security_data.
	 */
	private void getFactorByQuestion(){
		showWaitingFIHAccountDialog();
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("account", getIntent().getStringExtra(EXTRA_ACCOUNT));
		map.put("answer1", m_etAnswer.getText().toString());
		AccountVolley.getInstance(getApplicationContext()).requestWebService(
				API_Type.GET_FACTOR_BY_QUESTION,
				"application/json; charset=utf-8",
				map, null,
				new Response.Listener<String>(){@Override public void onResponse(String json) {
					Intent intent = new Intent();
					intent.putExtra("intent_extra_security_data", json);
					setResult(Activity.RESULT_OK, intent);
					dismissWaitingFIHAccountDialog();
					finish();
				}},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissWaitingFIHAccountDialog();
						FihVolleyError fihError = new FihVolleyError(error, getApplicationContext());
						LogTool.d(TAG, "Status code = " + fihError.getStatusCode() + ",Error = " + fihError.getError() + ", Description = " + fihError.getError_description());
						fihError.getError_description();
						// invalid_answer gets the localized wrong-answer text; any other error
						// shows the server's own description.
						if(fihError.getError().equals("invalid_answer"))
							m_error_tv.setText(R.string.network_option_error_answerverifyfail);
						else
							m_error_tv.setText(fihError.getError_description());
				}
			},TAG);
			}			
		});
		thread.start();
	}
	/**
	 * Opens the forgot-answer screen with intent_extra_is_forget_answer set; its result comes back
	 * to onActivityResult under REQUEST_CODE_FORGET_ANSWER.
	 */
	private void HandleForgetAnswerClick() {
		Intent intent = new Intent("com.hmdglobal.appstore.lite.accountproxy.ForgotAnswerActivity");
		intent.putExtra("intent_extra_is_forget_answer", true);
		startActivityForResult(intent, REQUEST_CODE_FORGET_ANSWER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the forgot-answer screen is acted on. Its access task id goes to
		// the set-question screen, the same place a correct answer leads in
		// grantQuestionByQuestion, but this activity stays open. An OK result with no data
		// finishes this activity; any other result leaves the screen as it is.
		super.onActivityResult(requestCode, resultCode, data);
		/************  forget answer */
		if (requestCode == REQUEST_CODE_FORGET_ANSWER && resultCode == Activity.RESULT_OK) {
			if(data != null) {
				Intent intent = new Intent("com.hmdglobal.appstore.lite.accountproxy.SetSecurityQuestionActivity");
				intent.setPackage(getPackageName());
				String token = data.getStringExtra("intent_extra_access_task_id");
				intent.putExtra("intent_extra_access_task_id", token);
				startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
			} else 
				finish();			
		}
	}
}
