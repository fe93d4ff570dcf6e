/*
 * Collects an account for password recovery and routes it to the next step. Only input that
 * AccountFormat classifies as a phone number goes on. With config_define_Security_Question on, a
 * CommandThread asks the service for the account's security questions and either opens
 * AnswerSecurityQuestionActivity or goes straight to enterForgotPassword; with it off,
 * enterForgotPassword runs at once. enterForgotPassword opens ForgotPhonePasswordActivity when
 * getSendSMSCheck allows it, and onActivityResult chains the results back, returning RESULT_OK
 * once that screen succeeds. onCreate also runs a network check whose cancel closes the screen.
 */
package com.melrolia.C2DMProxy.c2dm.forgot;

import android.content.Intent;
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
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;
import com.melrolia.C2DMProxy.c2dm.SecurityQuestion.AnswerSecurityQuestionActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements TextWatcher {
	
	public static final String TAG = "ForgotPasswordActivity";

	/**
	 * Extra keys that this screen puts into the intents for the following screens.
	 */
	public static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
	public static final String EXTRA_IS_PHONE = "EXTRA_IS_PHONE";
	public static final String EXTRA_IS_QUESTION1 = "EXTRA_IS_FROM_PASSWORD_QUESTION1";
	public static final String EXTRA_IS_QUESTION2 = "EXTRA_IS_FROM_PASSWORD_QUESTION2";
	/**
	 * This boolean extra only changes the screen title.
	 */
	public static final String INTENT_EXTRA_IS_FORGET_ANSWER = "intent_extra_is_forget_answer";
	private boolean m_isForgetAnswer;

	/**
	 * Request codes that tell the three kinds of result apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_WIFI 	= 1;
	private static final int REQUEST_CODE_CONFIRM 	= 2;
	private static final int REQUEST_CODE_ANSWER 	= 3;
	
	private Button m_btnConfirm;
	private EditText m_etAccount;
	private TextView m_actionbar_title_tv;
	private TextView m_tvError;
	private String m_szAccountName;
	private boolean m_blIsPhoneNumber;
	/**
	 * Loaded from resources in onCreate; it decides whether security questions are fetched before
	 * the SMS step.
	 */
	boolean defineQuestion;

	AccountFormat format;
	/**
	 * Normalized account from changeNewAPINumberFormat, set on each confirm click; it is sent to
	 * the service and passed on in intents.
	 */
	String inputAccount;
	
	public class CommandThread extends Thread {
		public static final int GETFACTORYBYACCOUNT 		= 0;

		private int m_iCommand;

		public CommandThread(int command) {
			m_iCommand = command;
		}

		@Override
		public void run() {
			if(m_iCommand == GETFACTORYBYACCOUNT) {
				doGetQuestion();
			}
		}
		
		/**
		 * Posts the account to GET_FACTOR_BY_ACCOUNT with a null response class and a String
		 * listener, so the raw response body reaches handleDoGetQuestionResponse.
		 */
		private void doGetQuestion(){
			Map<String,String> params = new HashMap<String, String>();
			params.put("account", inputAccount);
						
			mVolley.requestWebService(API_Type.GET_FACTOR_BY_ACCOUNT,"application/json; charset=utf-8",params,null
					,new Response.Listener<String>(){
						@Override
						public void onResponse(String response) {
							handleDoGetQuestionResponse(response);
						}

					}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					handleDoGetQuestionError(error);
				}
			},TAG);
			
			}
		
		/**
		 * Hides the loading dialog first, so it closes on every branch. When has_question is true,
		 * the answer screen opens with whichever of question1 and question2 are present, the
		 * missing one passed as null; when false, it goes straight to enterForgotPassword.
		 */
		private void handleDoGetQuestionResponse(String data) {
			hideDialog(DIALOG_LOADING);
			
			String question1 = null;
			String question2 = null;
			JSONObject jsonStatus;
			try {
				jsonStatus = new JSONObject(data);
				// A missing "has_question" throws, and the generic network message is shown. The
				// dialog is already hidden, so the user stays on this screen.
				boolean has_question = jsonStatus.getBoolean("has_question");
				if (has_question) {
					if (jsonStatus.has("question1")) {
					  question1 = jsonStatus.getString("question1");
					}
					if (jsonStatus.has("question2")) {
					  question2 = jsonStatus.getString("question2");
					}
					Intent intent = new Intent(ForgotPasswordActivity.this, AnswerSecurityQuestionActivity.class);
					intent.putExtra("intent_extra_is_forgot_password", true);
					intent.putExtra(EXTRA_ACCOUNT, inputAccount);
					intent.putExtra(EXTRA_IS_PHONE, m_blIsPhoneNumber);
					intent.putExtra(EXTRA_IS_QUESTION1, question1);
					intent.putExtra(EXTRA_IS_QUESTION2, question2);
					intent.putExtra("is_oob", getIsOobe());	
					// The result comes back as REQUEST_CODE_ANSWER and continues to
					// enterForgotPassword on success.
					startActivityForResult(intent, REQUEST_CODE_ANSWER);	
				} else {
					enterForgotPassword();
				}								
			} catch (JSONException e) {
				e.printStackTrace();
				showDialog(DIALOG_MESSAGE,R.string.network_option_error_native);
			}					
		}
		/**
		 * Only "account_not_found" gets its own message; every other error shows the generic
		 * network message.
		 */
		private void handleDoGetQuestionError(VolleyError error){
			hideDialog(DIALOG_LOADING);
			FihVolleyError fih_error = new FihVolleyError(error,getApplicationContext());

			LogTool.d(TAG, "Status code = " + fih_error.getStatusCode()+ ",Error = "+ fih_error.getError()+ ", Description = " + fih_error.getError_description());
			if (fih_error.getError().equals("account_not_found")){
				showDialog(DIALOG_MESSAGE,R.string.network_option_error_invalidaccount);
			}else{
				showDialog(DIALOG_MESSAGE,R.string.network_option_error_native);
			}
		}
	}
	/**
	 * Set in onCreate and read by doGetQuestion, which only runs after a confirm click.
	 */
	public AccountVolley mVolley;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogTool.d(TAG, "onCreate()");
		m_isForgetAnswer = getIntent().getBooleanExtra(INTENT_EXTRA_IS_FORGET_ANSWER, false);
		
		initView();
		
		mVolley = AccountVolley.getInstance(getApplicationContext());
		
		defineQuestion = getResources().getBoolean(R.bool.config_define_Security_Question);
		
		//check WiFi
		checkNetworkAvailable(new CheckNetworkCallback(){
			@Override
			public void Connected() {
				LogTool.i(TAG, "Network is connected!!!");
			}
			@Override
			public void Cancel() {
				finish();
			}
			
		}, REQUEST_CODE_WIFI);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		LogTool.d(TAG, "onResume()");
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
	public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		
	}

	/**
	 * Toggles both ways: any text enables Confirm, and an empty field disables it again.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
		int accountLength = m_etAccount.getText().toString().length();
		if ( accountLength > 0) {
			m_btnConfirm.setEnabled(true);
		}else{
			m_btnConfirm.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// CONFIRM success passes RESULT_OK up and closes this screen, and ANSWER success goes on
		// to enterForgotPassword. Other result codes for either request leave this screen open.
		switch (requestCode) {
			case REQUEST_CODE_WIFI:
				// Relays the network settings result to the stored callback, if there is one:
				// RESULT_OK calls Connected, and anything else calls Cancel.
				if(m_fnCallback != null) {
					if(resultCode == RESULT_OK) {
						m_fnCallback.Connected();
					} else {
						m_fnCallback.Cancel();
					}
				}
				break;
			case REQUEST_CODE_CONFIRM:
				if(resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			case REQUEST_CODE_ANSWER:
				if(resultCode == RESULT_OK) {
					enterForgotPassword();
				}
				break;
		}
	}
	
	private void initView() {
		setContentView(R.layout.activity_forgot_password);

		if(m_isForgetAnswer) {
			setTitle(R.string.title_forgot_answer);
		} else {
			setTitle(R.string.title_forgot_password);
		}
		m_etAccount = (EditText) findViewById(R.id.activity_forgot_password_et_account);
		m_etAccount.addTextChangedListener(this);
		m_etAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		m_btnConfirm = (Button) findViewById(R.id.activity_forgot_password_btn_confirm);
		m_btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_szAccountName = m_etAccount.getText().toString();
				format = new AccountFormat(m_szAccountName);
				// Normalized before the type is checked, so even rejected input overwrites
				// inputAccount.
				inputAccount = AccountFormat.changeNewAPINumberFormat(format.getAccount());
								
				int iType = format.getType();
				if (iType == AccountFormat.TYPE_EMPTY) {
					m_tvError.setText(R.string.input_error_account_empty);
					m_etAccount.requestFocus();
				} else if (iType == AccountFormat.TYPE_UNKNOWN) {
					m_tvError.setText(R.string.input_error_account_unknown);
					m_etAccount.requestFocus();
				} else if (iType == AccountFormat.TYPE_EMAIL) {
					m_tvError.setText(R.string.input_error_account_unknown);
					m_etAccount.requestFocus();
					m_blIsPhoneNumber = false;
				} else if (iType == AccountFormat.TYPE_PHONE){
					m_blIsPhoneNumber = true;
					if(defineQuestion){
						showDialog(DIALOG_LOADING);
						executeCommand(ForgotPasswordActivity.CommandThread.GETFACTORYBYACCOUNT);
						
					}else {
						enterForgotPassword();
					}
				}
			}
		});
		
		m_tvError = (TextView) findViewById(R.id.activity_forgot_password_tv_error);
	}
	
	private void executeCommand(int command) {
		LogTool.i(TAG, "Execute Command "+command);
		showDialog(DIALOG_LOADING);
		CommandThread cmd = new CommandThread(command);
		cmd.start();
	}
	/**
	 * getSendSMSCheck decides whether an SMS may be sent now for this account; when it refuses,
	 * the short-time message is shown instead of the next screen.
	 */
	public void enterForgotPassword(){
		if (getSendSMSCheck( inputAccount) == true) {
			Intent intent = new Intent(this, ForgotPhonePasswordActivity.class);
			intent.putExtra(EXTRA_ACCOUNT,  inputAccount);
			intent.putExtra(EXTRA_IS_PHONE, m_blIsPhoneNumber);
			intent.putExtra( "is_oob", getIsOobe() );	
			startActivityForResult(intent, REQUEST_CODE_CONFIRM);
		} else {
			m_tvError.setText(R.string.input_error_send_SMS_short_time);
		}
	}
}
