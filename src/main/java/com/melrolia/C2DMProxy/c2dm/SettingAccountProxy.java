/*
 * Runs the account settings screen: it loads the user's profile from a web service and the last
 * backup time from a content provider, and it routes taps to security-question, password,
 * backup/restore, logout, phone-binding and associated-account flows. Each onResume calls
 * checkPermission, and only when every entry in PERMISSIONS is granted does it call updateUI,
 * which starts the profile request and the backup-time query. The profile response sets
 * m_isSecurityQuestionExist and m_szAccountName, which later clicks read. Changing a password
 * behind a security question takes two steps: the answer activity returns through
 * onActivityResult, which forwards its task id to the change-password activity.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.AccountAPI;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.rebind.AnswerPasswordActivity;
import com.cylara.AccountProxy.ThirdAuthLogin.LoginActivity3rd_setting_associate_accounts;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingAccountProxy extends BaseActivity implements View.OnClickListener {
	/**
	 * Static, so the count is shared by every instance for the life of the process. It caps system
	 * permission prompts at three, so from the fourth denied resume on, only the settings dialog
	 * appears.
	 */
	private static int mRequestTimes = 0;
	/**
	 * Extra key that carries the task id from the answer activity's result intent into the
	 * change-password intent.
	 */
	protected static final String INTENT_EXTRA_SECURITY_TASK_ID = "intent_extra_security_task_id";
	/**
	 * Request code for permission prompts raised from checkPermission.
	 */
	private static final int REQUEST_CODE_WIFI = 1;
	private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 2;
	/**
	 * Request code for the prompt raised from the rationale dialog. It shares the value 3 with
	 * REQUEST_CODE_ANSWER, but results for the two come back through different callbacks
	 * (onRequestPermissionsResult versus onActivityResult), so they do not collide.
	 */
	private static final int PERMISSION_REQUEST_DIALOG = 3;

    /**
     * The only request code onActivityResult acts on, and only together with RESULT_OK.
     */
    private static final int REQUEST_CODE_ANSWER = 3;
    private static final int REQUEST_CODE_CONFIRM = 4;
    private TextView setSecurityQuestion_btn;
    private TextView forgetPassword_btn;
    private LinearLayout back_btn;
    private LinearLayout restore_btn;
    /**
     * Read once from resources in onCreate. Combined with m_isSecurityQuestionExist, it decides
     * whether changing the password first requires answering the security question.
     */
    boolean defineQuestion;

	/**
	 * Reset to false at the start of every profile request and set from the response, so taps made
	 * before a response arrives take the no-question branch.
	 */
	private boolean m_isSecurityQuestionExist;
	private Button logout_btn;

	private TextView name_tv;
	private LinearLayout name_row;

	private TextView phone_number_tv;
	private LinearLayout associate_account_row;

	private LinearLayout phone_number_row;
	/**
	 * Despite its name, this holds the profile's first phone number. It stays null until a profile
	 * with at least one phone arrives and is sent as the "login_account" extra when binding a
	 * phone.
	 */
	private String m_szAccountName;
	private ImageView profile_photo;

	private TextView activity_setting_accountproxy_backup_time_tv;
	private String TAG = getClass().getSimpleName();

	/**
	 * Keeps repeated connection failures from stacking several dialogs. Only the OK button clears
	 * it.
	 */
	boolean isShowNoConnectionDialog = false;

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		// onCreate only wires up views and listeners. Data loading is left to onResume, so
		// returning to the screen refreshes it.
		setContentView(R.layout.activity_setting_accountproxy);
		LogTool.d(TAG, "onCreate");
		setTitle(R.string.brand_account);

		setSecurityQuestion_btn = (TextView) findViewById(R.id.activity_setting_accountproxy_security_question);
		setSecurityQuestion_btn.setOnClickListener(this);

		forgetPassword_btn = (TextView) findViewById(R.id.activity_setting_accountproxy_change_pwd);
		forgetPassword_btn.setOnClickListener(this);

		back_btn = (LinearLayout) findViewById(R.id.backup);
		back_btn.setOnClickListener(this);

        restore_btn = (LinearLayout) findViewById(R.id.restore);
        restore_btn.setOnClickListener(this);
        
        defineQuestion = getResources().getBoolean(R.bool.config_define_Security_Question);

		logout_btn = (Button) findViewById(R.id.btn_logout);
		logout_btn.setOnClickListener(this);

		name_tv = (TextView) findViewById(R.id.activity_setting_accountproxy_name_tv);
		phone_number_tv = (TextView) findViewById(R.id.activity_setting_accountproxy_phone_number_tv);

		name_row = (LinearLayout) findViewById(R.id.activity_setting_accountproxy_name_row);
		name_row.setOnClickListener(this);
		phone_number_row = (LinearLayout) findViewById(R.id.activity_setting_accountproxy_phone_number_row);
		phone_number_row.setOnClickListener(this);

		associate_account_row = (LinearLayout) findViewById(R.id.activity_setting_accountproxy_associate_account_row);
		associate_account_row.setOnClickListener(this);
		// The associated-accounts row is hidden entirely when the config disables all third-party
		// login.
		int visibility = getResources().getBoolean(R.bool.config_Disable_all_3party_login)?View.GONE:View.VISIBLE;
        associate_account_row.setVisibility(visibility);


		profile_photo = (ImageView) findViewById(R.id.profile_photo);


		activity_setting_accountproxy_backup_time_tv = (TextView) findViewById(R.id.activity_setting_accountproxy_backup_time_tv);

	}

	@Override
	protected void onResume() {
		super.onResume();
		LogTool.d(TAG, "onResume");
		// Every resume re-checks permissions and, when they are granted, re-fetches the profile
		// and the backup time.
		checkPermission();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogTool.d(TAG, "onPause");
	}

	/**
	 * Queries the backup provider for its "last_backup" column. A null cursor, for example when no
	 * such provider is installed, hides the label. Each row overwrites the label, so the last row
	 * wins.
	 */
	private void updateBackupTime() {
		ContentResolver contentResolver = this.getApplicationContext()
				.getContentResolver();
		String colume = "last_backup";
		Uri backup_data = Uri
				.parse("content://com.evenwell.backuptool.utils.BackupToolProvider/last_backup");
		String[] projection = { colume };
		Cursor cursor = contentResolver.query(backup_data, projection, null,
				null, null);
		if (null == cursor) {
			activity_setting_accountproxy_backup_time_tv
					.setVisibility(View.GONE);
			LogTool.d(
					TAG,
					"updateBackupTime: cursor ==null, cannot get time from contentprovider");
			return;
		}
		if (cursor.moveToFirst()) {
			do {
				String backup_time = cursor.getString(0);
				LogTool.d(TAG, "Last update time = " + backup_time);
				// The value "0" means no backup has been recorded, so the label is hidden. Any
				// other value is parsed as epoch milliseconds, and a non-numeric string makes
				// Long.parseLong throw.
				if ("0".equals(backup_time)) {
					activity_setting_accountproxy_backup_time_tv
							.setVisibility(View.GONE);
				} else {
					String last_backup_time_text = getString(
							R.string.setting_account_proxy_last_backup_time,
							getDate(Long.parseLong(backup_time),
									"  yyyy/MM/dd  HH:mm"));
					activity_setting_accountproxy_backup_time_tv
							.setText(last_backup_time_text);
					activity_setting_accountproxy_backup_time_tv
							.setVisibility(View.VISIBLE);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

	}

	/**
	 * Formats the milliseconds through a Calendar in the default time zone, using the given
	 * SimpleDateFormat pattern. A new formatter is built on every call because SimpleDateFormat is
	 * not thread-safe.
	 */
	private static String getDate(long milliSeconds, String dateFormat) {
		// 返回文字格式
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);

		return sdf.format(calendar.getTime());
	}

	/**
	 * Shows a waiting dialog, then a worker thread issues a GET_DETAIL_PROFILE request carrying
	 * the authorization value from WebServiceUtils. Success fills the screen and caches the
	 * profile. A connection failure falls back to the cached profile. Any other failure leads to
	 * handleLogoutClick.
	 */
	private void updateIsSecurityQuestionExist() {
		// Cleared first so that a failed request never leaves a stale "question exists" state from
		// an earlier load.
		m_isSecurityQuestionExist = false;

		String message = getString(R.string.settings_update_profile_waiting);
		showWaitingFIHAccountDialog(message);

		new Thread(new Runnable() {
			@Override
			public void run() {

				AccountVolley.getInstance(
						SettingAccountProxy.this.getApplicationContext())
						.requestWebService(
								API_Type.GET_DETAIL_PROFILE,
								"application/json; charset=utf-8",
								WebServiceUtils
										.getAuthorization(
												SettingAccountProxy.this
														.getApplicationContext(),
												API_Type.GET_DETAIL_PROFILE),
								null, ReportStatusGetDetailProfile.class,
								new Response.Listener<ReportStatusGetDetailProfile>() {
									@Override
									public void onResponse(
											ReportStatusGetDetailProfile profile) {
										// The dialog is dismissed before the views are filled.
										dismissWaitingFIHAccountDialog();

										showAccountInfo(profile);

										// Caches the fresh profile in the content provider; the
										// no-connection branch reads this cache back.
										CommonUtils
												.updateUserProfileCotentprovider(
														SettingAccountProxy.this
																.getApplicationContext(),
														profile);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										// Wraps the Volley error so that getError_description can
										// supply the server's error text for the log below.
										FihVolleyError fiherror = new FihVolleyError(
												error,
												SettingAccountProxy.this
														.getApplicationContext());
										// With no network, the screen falls back to the last
										// cached profile instead of logging out, then tells the
										// user once.
										if (error instanceof NoConnectionError) {
											LogTool.d(
													TAG,
													"com.android.volley.NoConnectionError, load information from contentProvider");
											LogTool.d(TAG, "error:"
													+ error.toString());

											dismissWaitingFIHAccountDialog();
											showAccountInfo(CommonUtils
													.getUserProfileCotentprovider(SettingAccountProxy.this
															.getApplicationContext()));

											showNoConnectionDialog();

										} else {
											String error_description = fiherror
													.getError_description();
											LogTool.e(
													TAG,
													"getDetailProfile auto logout: error_description:"
															+ error_description);
											// token refresh path is disabled; any other error logs out
											if ("".equals("invalid_token")) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														final AccountManager am = AccountManager
																.get(SettingAccountProxy.this);
														String m_szAuthToken = null;
														Account[] account = am
																.getAccountsByType(AddAccountActivity
																		.getAccountType(SettingAccountProxy.this));
														if (account.length != 0) {
															AccountAPI
																	.invalidateAuthToken(
																			am,
																			null,
																			account[0],
																			AddAccountActivity
																					.getAccountType(SettingAccountProxy.this));
															m_szAuthToken = AccountAPI
																	.getAuthToken(
																			am, null,
																			account[0],
																			AddAccountActivity
																					.getAccountType(SettingAccountProxy.this));
														}
														LogTool.d(
																TAG,
																"getAuthenToekn: m_szAuthToken="
																		+ m_szAuthToken);
														final String finalAuthen = m_szAuthToken;
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (finalAuthen == null) {
																	dismissWaitingFIHAccountDialog();
																	handleLogoutClick();
																} else {
																	updateIsSecurityQuestionExist();
																}
															}
														});
													}

												}).start();

											} else {
												handleLogoutClick();
											}

										}
									}//onErrorRespons
								}, TAG);

			}
		}).start();

	}

	/**
	 * Fills the login time, the security-question label and flag, the name, the first phone and
	 * the photo from one profile object.
	 */
	private void showAccountInfo(ReportStatusGetDetailProfile profile) {
		final String loginTime = CommonUtils
				.getLoginTime(getApplicationContext());

		TextView login_time_tv = (TextView) findViewById(R.id.activity_setting_accountproxy_login_time_tv);

		LogTool.d(TAG, "login time = " + loginTime);
		// A null login time hides its row rather than showing an empty label.
		if (null != loginTime) {
			login_time_tv.setText(getString(
					R.string.setting_account_proxy_last_login_time, loginTime));
			login_time_tv.setVisibility(View.VISIBLE);
		} else {
			login_time_tv.setVisibility(View.GONE);
		}

		// This flag drives both the button label and the branch onClick takes for the
		// security-question button.
		boolean isSecurityQuestionExist = profile.isHas_question();
		if (isSecurityQuestionExist) {
			setSecurityQuestion_btn
					.setText(R.string.title_setting_change_security_ans);
			m_isSecurityQuestionExist = true;
		} else {
			setSecurityQuestion_btn
					.setText(R.string.title_activity_pws_set_security_question);
			m_isSecurityQuestionExist = false;
		}

        String display_name = profile.getDisplay_name();
        String account = profile.getAccount();

        // An empty or null display name falls back to the account identifier.
        if( display_name != null && !"".equals(display_name))
            name_tv.setText(display_name);
        else
            name_tv.setText(account);

        // With no phones, the phone label and m_szAccountName keep whatever they held before.
        if (profile.getPhones() != null && profile.getPhones().size() > 0) {
            m_szAccountName = profile.getPhones().get(0);

            // The label shows what markPhoneNumber returns, not the raw number.
            String hidden = markPhoneNumber(m_szAccountName);
            phone_number_tv.setText(hidden);


        }

        String picture_url = profile.getPicture_url();
        LogTool.e(
                TAG,
                "showAccountInfo: "
                        + "m_isSecurityQuestionExist="
                        + m_isSecurityQuestionExist
                        + ", account="
                        + account
                        + ", display_name="
                        + display_name
                        + ", phone="
                        + phone_number_tv.getText()
        );

        LogTool.d(TAG,
                "showAccountInfo: " + " photoUri =" + picture_url);
        // A missing URL shows the default drawable directly. Otherwise Picasso loads the image
        // asynchronously and shows the same drawable until it arrives.
        if (picture_url == null ||"".equals(picture_url))
        {
            profile_photo
                    .setImageResource(R.drawable.account_default_photo);
        }
        else{
            Picasso.with(getApplicationContext())
                    .load(picture_url)
                    .placeholder(R.drawable.account_default_photo)
                    .into(profile_photo);
        }
	}

	/**
	 * Dispatches on the view id. Ids that match no branch are ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.activity_setting_accountproxy_security_question) {//set_question
			// This depends on the flag from the most recent profile load.
			if (m_isSecurityQuestionExist) {
				enterAnswerQuestionToChangeQuestion();
			} else {
				enterSetSecurityQuestionPswActivity();
			}
		} else if (view.getId() == R.id.activity_setting_accountproxy_change_pwd) {
			handleChangePasswordClick();
		} else if (view.getId() == R.id.backup) {
			// Backup and restore both go through the same guest-user gate.
			if (checkCurrentUserAllowBackup()) {
				CommonUtils.handleBackup(this);
			} else {
				showNotAllowGuestUserToDoDialog(getString(R.string.guset_mode_not_allow_backup));
			}

		} else if (view.getId() == R.id.restore) {
			if (checkCurrentUserAllowBackup()) {
				String type = "restore_from_account";
				CommonUtils.handleRestore(this,type);
			} else {
				showNotAllowGuestUserToDoDialog(getString(R.string.guset_mode_not_allow_restore));
			}

		} else if (view.getId() == R.id.btn_logout) {
			clickLogoutButton();
		} else if (view.getId() == R.id.activity_setting_accountproxy_name_row) {
			CommonUtils.handleModifyProfile(this);
		} else if (view.getId() == R.id.activity_setting_accountproxy_phone_number_row) {
			handleBindPhone();
		}else if (view.getId() == R.id.activity_setting_accountproxy_associate_account_row) {
			handleAssociateAccounts();
		}
	}

	/**
	 * When the config flag is false, every user may back up. When it is true, only the device
	 * owner may. For example, with the flag true, a secondary user gets false, and the not-allowed
	 * dialog is shown.
	 */
	private boolean checkCurrentUserAllowBackup() {
		boolean isAllowGuestUserBackupRestore = getResources().getBoolean(R.bool.config_check_guest_mode_allow_user_backup);
		if(isAllowGuestUserBackupRestore){
			return isCurrentUserOwner(getApplicationContext());
		}
		return true;
	}

	/**
	 * With both defineQuestion and an existing question, the user must answer first, and the
	 * result comes back through REQUEST_CODE_ANSWER. Otherwise the change-password screen opens
	 * directly.
	 */
	private void handleChangePasswordClick() {
		if( defineQuestion && m_isSecurityQuestionExist){
			enterAnswerQuestionToActivityChangePassword();
		}else{
			enterChangePasswordActivity();
		}
	}

	/**
	 * Logout runs only from the OK button. Cancelling or touching outside just closes the dialog.
	 */
	private void clickLogoutButton() {
		AlertDialog dialog = new AlertDialog.Builder(this,
				android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
				.setTitle(R.string.brand_account)
				.setMessage(
						String.format(
								getString(R.string.settings_logout_description),
								getString(R.string.brand_account)))
				.setPositiveButton(getString(R.string.button_ok),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								handleLogoutClick();
							}
						})
				.setNegativeButton(getString(R.string.button_cancel), null)
				.setCancelable(true).show();
		dialog.setCanceledOnTouchOutside(true);
	}



	/**
	 * Skipped while the activity is finishing, because showing a dialog on a window that is going
	 * away can fail.
	 */
	private void showNoConnectionDialog() {
	    if(isFinishing()){
	        return ;
        }
		if (!isShowNoConnectionDialog) {
			isShowNoConnectionDialog = true;
			AlertDialog dialog = new AlertDialog.Builder(this,
					android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
					.setTitle(R.string.brand_account)
					.setMessage(
							String.format(getString(R.string.settings_no_connection_description)))
					.setPositiveButton(getString(R.string.button_ok),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isShowNoConnectionDialog = false;
								}
							}).setCancelable(true).show();
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Passes the first phone from the last profile. This is null if no profile with a phone has
	 * loaded yet.
	 */
	private void handleBindPhone() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), AnswerPasswordActivity.class);
		intent.putExtra("login_account", m_szAccountName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
	}

	private void handleAssociateAccounts() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivity3rd_setting_associate_accounts.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
	}

	/**
	 * The extra marks this launch as updating the question after answering it, not as changing the
	 * password.
	 */
	private void enterAnswerQuestionToChangeQuestion() {
		Intent intent = new Intent(
				"com.hmdglobal.appstore.lite.accountproxy.AnswerSecurityQuestionActivity");
		intent.putExtra("intent_extra_is_update_question_by_question", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
	}

	private void enterSetSecurityQuestionPswActivity() {
		Intent intent = new Intent(
				"com.hmdglobal.appstore.lite.accountproxy.SetSecurityQuestionPswActivity");
		intent.putExtra("intent_extra_is_change_password", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
	}

	/**
	 * The only launch using REQUEST_CODE_ANSWER, so its OK result is what leads on to the
	 * change-password screen.
	 */
	private void enterAnswerQuestionToActivityChangePassword() {
		Intent intent = new Intent(
				"com.hmdglobal.appstore.lite.accountproxy.AnswerSecurityQuestionActivity");
		intent.putExtra("intent_extra_is_change_password", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivityForResult(intent, REQUEST_CODE_ANSWER);
	}

	/**
	 * Receives the answer activity's result intent (despite the parameter name) and copies its
	 * task id extra into the change-password intent.
	 */
	private void enterChangePasswordActivity(Intent requestCode) {
		Intent intent = new Intent(
				"com.hmdglobal.appstore.lite.AccountProxy.intent.CHANGE_PASSWORD");
		String task_id = requestCode
				.getStringExtra(INTENT_EXTRA_SECURITY_TASK_ID);

		intent.putExtra(INTENT_EXTRA_SECURITY_TASK_ID, task_id);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
	}
	
	/**
	 * Variant without a task id, used when no security question has to be answered first.
	 */
	private void enterChangePasswordActivity() {
		Intent intent = new Intent(
				"com.hmdglobal.appstore.lite.AccountProxy.intent.CHANGE_PASSWORD");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode
				+ ", resultCode: " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		// Only an answered question with RESULT_OK continues the flow. Every other result is left
		// to the superclass.
		if (requestCode == REQUEST_CODE_ANSWER
				&& resultCode == RESULT_OK) {
			enterChangePasswordActivity(data);
		}


	}

	/**
	 * Acts only on API 23 and above. On older versions this method neither requests permissions
	 * nor calls updateUI.
	 */
	private void checkPermission(){
	    LogTool.d(TAG, "checkPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean check = true;
            // The loop does not stop early, so every denied permission is logged.
            for (int i = 0; i < PERMISSIONS.length; i++) {
                String permission = PERMISSIONS[i];
                if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
                    LogTool.d(TAG, "permission " + permission + " DENIED");
                    check = false;
                }
            }
            if (!check) {
                // Installed even when permissions are missing, so a later Connected call can still
                // load the data.
                addNetworkCallBack();
                Bundle result = shouldShowRequirePermission(PERMISSIONS);
                // When the system says an explanation is due, the explanatory dialog replaces the
                // direct request.
                if (result.getBoolean("need_permission_rationale")) {
                    showRequirePermissionDialog(result.getString("need_permission_rationale_name"));
                } else {
                    // The settings dialog is shown in this branch whether or not a request was
                    // just made, so the two can appear together.
                    if (mRequestTimes < 3) {
                        ActivityCompat.requestPermissions(this,
                                PERMISSIONS,
                                REQUEST_CODE_WIFI);
                        mRequestTimes ++;
                    }
                    showManageSettingsDialog();
                }
            }else {
                addNetworkCallBack();
                updateUI();
            }
        }
    }

    /**
     * Replaces the inherited mPermissionCallBack on every call. Connected reloads the screen, and
     * Cancel does nothing.
     */
    private void addNetworkCallBack(){
	    LogTool.d(TAG, "addNetworkCallBack");
	    mPermissionCallBack = new CheckNetworkCallback() {

            @Override
            public void Connected() {
                updateUI();
            }

            @Override
            public void Cancel() {

            }
        };
    }

    /**
     * Order of work: starts the asynchronous profile request first, then runs the synchronous
     * backup-time query.
     */
    private void updateUI() {
	    updateIsSecurityQuestionExist();
	    updateBackupTime();
    }

    /**
     * Cannot be dismissed without OK, which re-requests all PERMISSIONS under
     * PERMISSION_REQUEST_DIALOG.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showRequirePermissionDialog(String permission) {

        AlertDialog dialog = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setMessage(getString(R.string.permission_dialog_allow_permission))
                .setPositiveButton(getString(android.R.string.ok),
                        new android.content.DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                requestPermissions(PERMISSIONS, PERMISSION_REQUEST_DIALOG);
                            }
                        }).setCancelable(false).show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns a bundle flagging the first permission that needs a rationale, together with its
     * name. For example, with {A, B} where only B needs one, it returns true and "B". Below API
     * 23, or when none needs one, the flag is false and no name is set.
     */
    public Bundle shouldShowRequirePermission(String[] permissions){
        Bundle result = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i=0;i<permissions.length;i++) {
                String permission = permissions[i];
                if(shouldShowRequestPermissionRationale(permission)){
                    result.putBoolean("need_permission_rationale", true);
                    result.putString("need_permission_rationale_name", permission);
                    return result;
                }
            }
        }
        result.putBoolean("need_permission_rationale", false);
        return result;
    }

    /**
     * Ignores grantResults and re-queries each permission. It returns at the first one still
     * denied without touching the UI, and it calls updateUI only when all are granted. The switch
     * only logs the request code.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        boolean check = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i=0;i<PERMISSIONS.length;i++) {
                String permission = PERMISSIONS[i];
                if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
                    check = false;
                    LogTool.d(TAG, "permission ="+permission);
                    if(shouldShowRequestPermissionRationale(permission)){
                        LogTool.d(TAG, permission + " shouldShowRequestPermissionRationale");
                    }else{
                        LogTool.d(TAG, permission + " should not show");
                    }
                    return;
                }
            }
        }
        LogTool.d(TAG,  "check = "+check);
        updateUI();

        switch (requestCode) {
            case FIRST_REQUEST_OR_ALWAYS_DENY:
                LogTool.d(TAG, "FIRST_REQUEST_OR_ALWAYS_DENY");
                break;
            case PERMISSION_REQUEST_DIALOG:
                LogTool.d(TAG, "PERMISSION_REQUEST_DIALOG");
                break;
        }
    }

    /**
     * Cannot be dismissed by back or by touching outside. OK opens this app's system details page
     * only if something is still denied. Cancel closes the activity.
     */
    private void showManageSettingsDialog() {
	    if(isFinishing()){
	        return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setTitle(getString(R.string.brand_account))
                .setMessage(
                        String.format(
                                getString(R.string.permission_dialog_manage_permission),
                                getString(R.string.brand_account)))
                .setPositiveButton(getString(android.R.string.ok),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Re-checked at click time because permissions may have changed
                                // while the dialog was open.
                                boolean check = true;
                                for (int i=0;i<PERMISSIONS.length;i++) {
                                    String permission = PERMISSIONS[i];
                                    if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
                                        LogTool.d(TAG, "permission " + permission + " DENIED");
                                        check = false;
                                    }
                                }
                                if(!check) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent,REQUEST_CODE_ANIMATION_DEFAULT);
                                }
                            }
                        }).setNegativeButton(getString(R.string.permission_dialog_cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
        dialog.setCanceledOnTouchOutside(false);
    }

	/**
	 * Formats the given action name into the guest-mode message. OK only closes the dialog.
	 */
	private void showNotAllowGuestUserToDoDialog(String item) {
		if(isFinishing()){
			return ;
		}
		AlertDialog dialog = new AlertDialog.Builder(this,
				android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
				.setTitle(getString(R.string.brand_account))
				.setMessage(
						String.format(
								getString(R.string.guest_mode_not_allow_description),
								item))
				.setPositiveButton(getString(android.R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setCancelable(true).show();
		dialog.setCanceledOnTouchOutside(true);
	}

}
