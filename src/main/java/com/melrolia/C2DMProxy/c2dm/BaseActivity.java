/*
 * Provides the shared base for this app's screens. onCreate reads the "is_oob" intent extra once
 * into m_blIsOOB, and that flag then chooses the status bar, navigation bar and action bar
 * styling. Managed dialogs are built in onCreateDialog from a numeric id, and the message text and
 * the date field are put in fields first by the runOnUiThread helpers. A separate waiting
 * ProgressDialog lives in m_pdWaiting and is created, shown and dismissed through a small group of
 * helpers. Around these sit network checks, SMS inbox observation, logout and an SMS resend
 * cooldown kept in SharedPreferences.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserManager;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.melrolia.C2DMProxy.ContentObserver.SMSContentObserver;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseActivity extends Activity {

	public static final String TAG = "BaseActivity";

	public static final int REQUEST_CODE_ANIMATION_DEFAULT = 99;

	public static final int DIALOG_LOADING = 1;
	public static final int DIALOG_MESSAGE = 2;
	public static final int DIALOG_MESSAGE_EXIT = 3;
	public static final int DIALOG_DATE_PICKER = 4;
	public static final int DIALOG_UPLOADING = 5;
	private ProgressDialog m_pdLoading;
	private ProgressDialog m_pdUploading;
	/**
	 * String resource id read by the DIALOG_MESSAGE and DIALOG_MESSAGE_EXIT builders. It is set by
	 * showDialog(int, int) and kept across recreation through the instance-state bundle.
	 */
	private int m_iMsgDlgContentRes;
	private ProgressDialog m_pdWaiting;
	protected String[] PERMISSIONS = {
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_SMS,
			Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE };

	public static String ON_SAVE_INSTANCE_STATE_KEY_DIALOG_RES_ID;

	private SMSContentObserver smsContentObserver;
	private Handler handler;

	/**
	 * Set only in onCreate, from the launching intent, and false when the extra is absent.
	 */
	private boolean m_blIsOOB = false;

	//SMS countdown time
	private static final long MAX_COUNTDOWN_TIME_OUT = 60 * 1000;

	public static final String NEED_PERMISSION_RATIONALE = "need_permission_rationale";
	public static final String NEED_PERMISSION_RATIONALE_NAME = "need_permission_rationale_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//check user mode
		boolean isCurrentUserMain = isCurrentUserOwner(getApplicationContext());
		LogTool.d(TAG, "Current user is main= " + isCurrentUserMain);
		// Builds m_pdWaiting ahead of time without showing it, so that getProgressDialog and the
		// show helpers find an existing instance.
		createWaitingFIHAccountDialog();
		Intent data = getIntent();
		if (data != null) {
			m_blIsOOB = data.getBooleanExtra("is_oob", false);
		}
		updateStatusBarColor(m_blIsOOB);
		updateNavigationBarColor();
		initActionBar(m_blIsOOB);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissWaitingFIHAccountDialog();

	}


	@Override
	protected void onPause() {
		super.onPause();
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before the screen loses focus, so it does not stay up over
			// the next screen.
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		dismissWaitingFIHAccountDialog();

		// Nulling the fields makes onCreateDialog build fresh ProgressDialogs the next time these
		// ids are created.
		if (m_pdLoading != null) {
			m_pdLoading.dismiss();
			m_pdLoading = null;
		}
		if (m_pdUploading != null) {
			m_pdUploading.dismiss();
			m_pdUploading = null;
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Saving the resource id lets a message dialog rebuilt after recreation show the same
		// text.
		outState.putInt (ON_SAVE_INSTANCE_STATE_KEY_DIALOG_RES_ID, m_iMsgDlgContentRes);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		m_iMsgDlgContentRes = savedInstanceState.getInt(ON_SAVE_INSTANCE_STATE_KEY_DIALOG_RES_ID);
	}

	protected boolean getIsOobe() {
		return m_blIsOOB;
	}
	private void initActionBar(boolean blIsOOB) {
		ActionBar ab = getActionBar();
		if (ab == null) {
			return ;
		}

		// On O and above the action bar gets the same background in both modes. Below O, OOB mode
		// picks its own color. In both cases OOB mode disables the home/up button, so the screen
		// can't be left through the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ab.setBackgroundDrawable(new ColorDrawable(getColor(R.color.action_bar_color_O)));
			if (blIsOOB == true) {
				ab.setHomeButtonEnabled (false);
				ab.setDisplayHomeAsUpEnabled (false);
			} else {
				ab.setHomeButtonEnabled (true);
				ab.setDisplayHomeAsUpEnabled (true);
			}
		} else {
			if (blIsOOB == true) {
				ab.setBackgroundDrawable(new ColorDrawable(getColor(R.color.action_bar_color_OOBE)));
				ab.setHomeButtonEnabled (false);
				ab.setDisplayHomeAsUpEnabled (false);
			} else {
				ab.setBackgroundDrawable(new ColorDrawable(getColor(R.color.action_bar_color)));
				ab.setHomeButtonEnabled (true);
				ab.setDisplayHomeAsUpEnabled (true);
			}
		}
		ab.show();
	}

	protected void disableActionbBar() {
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.hide();
		}
	}


	private void updateStatusBarColor(boolean blIsOOB) {
		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (blIsOOB == true) {
				window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_OOBE));
				// On O and above, both branches also request light navigation-bar icons, which go
				// with the navigation bar color set in updateNavigationBarColor.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			} else {
				window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_O));
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
		} else {
			// Clearing translucency and asking to draw system bar backgrounds is needed for
			// setStatusBarColor below to have any effect.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			if (blIsOOB == true) {
				window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_OOBE));
			} else {
				window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
			}
		}
	}

	private void updateNavigationBarColor() {
		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			window.setNavigationBarColor(getResources().getColor(R.color.navigation_bar_color_O));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOADING:
			LogTool.d(TAG, "onCreateDialog DIALOG_LOADING");
			if (null == m_pdLoading) {
				m_pdLoading = new ProgressDialog(this);
			}
			m_pdLoading.setMessage(getText(R.string.dialog_message_loading));
			m_pdLoading.setIndeterminate(true);
			m_pdLoading.setCancelable(false);
			m_pdLoading.setCanceledOnTouchOutside(false);
			// Consumes only the first SEARCH key press (repeat count 0) so it can't act behind the
			// dialog. Repeats and every other key pass through.
			m_pdLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
							return true;
						}
						return false;
					}
			});
			return m_pdLoading;
		case DIALOG_MESSAGE:
			// Shows m_iMsgDlgContentRes, so callers must set it first, which showDialog(int, int)
			// does. On OK, removeDialog drops the cached instance so the next show rebuilds it
			// with the current message. An IllegalArgumentException from a dialog no longer
			// managed is ignored.
			return new AlertDialog.Builder(
					this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
					.setMessage(m_iMsgDlgContentRes)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									try {
										removeDialog(DIALOG_MESSAGE);
									} catch (IllegalArgumentException e) {
										//ignore
									}
								}
							}).create();
		// Same message dialog, but OK closes the whole activity.
		case DIALOG_MESSAGE_EXIT:
			return new AlertDialog.Builder(
					this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
					.setMessage(m_iMsgDlgContentRes)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							}).create();
		case DIALOG_DATE_PICKER:
			DatePickerDialog.OnDateSetListener OnDateSet = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

					if (m_etModify != null) {
						// DatePicker months are 0-based, so month index 0 is written as "01". Year
						// and day are zero-padded, giving the same yyyy-MM-dd form that is parsed
						// below.
						String strDate = String.format("%04d-%02d-%02d", year, (monthOfYear + 1), dayOfMonth);
						m_etModify.setText(strDate);
					}
				}
			};
			Calendar c = Calendar.getInstance();
			// Opens on the date already in m_etModify. If the text is empty or can't be parsed,
			// the exception is logged and c keeps the current date.
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date date;
				if (m_etModify != null) {
					date = format.parse(m_etModify.getText().toString());
					c.setTime(date);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			DatePickerDialog mDialog = new DatePickerDialog(this,
					OnDateSet,
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
						return true;
					}
					return false;
				}
			});
			// The picker's maximum is the current time, so no future date can be chosen.
			mDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
			return mDialog;
		case DIALOG_UPLOADING:
			LogTool.d(TAG, "onCreateDialog DIALOG_UPLOADING");
			if (null == m_pdUploading) {
				m_pdUploading = new ProgressDialog(this);
			}
			m_pdUploading.setMessage(getText(R.string.dialog_message_uploading));
			m_pdUploading.setIndeterminate(true);
			m_pdUploading.setCancelable(false);
			m_pdUploading.setCanceledOnTouchOutside(false);
			m_pdUploading.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
							return true;
						}
						return false;
					}
				});
			return m_pdUploading;
		}
		return null;
	}

	/**
	 * Safe to call from any thread because the work is posted to the UI thread. The content
	 * resource is stored before showDialog(iDialog), so a message dialog built there reads the new
	 * text. Nothing is shown once the activity is finishing.
	 */
	public void showDialog(final int iDialog, final int iContentRes) {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						m_iMsgDlgContentRes = iContentRes;
						showDialog(iDialog);
					}
				}
			});
	}


	/**
	 * Records the EditText that the date picker both reads its start date from and writes the
	 * chosen date into.
	 */
	public void showDateDialog(final EditText etModify) {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						m_etModify = etModify;
						showDialog(DIALOG_DATE_PICKER);
					}
				}
			});
	}

	public EditText m_etModify;

	/**
	 * dismissDialog throws IllegalArgumentException for an id that was never shown, and that case
	 * is ignored here, so hiding is harmless when nothing is up.
	 */
	public void hideDialog(final int iDialog) {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!isFinishing()) {
						    dismissDialog(iDialog);
							LogTool.d(TAG, "hideDialog");
						}
					} catch (IllegalArgumentException e) {
						//ignore
					}
				}
			});
	}

    public interface CheckNetworkCallback {
        void Connected();
        void Cancel();
    }

    public CheckNetworkCallback m_fnCallback;
    public CheckNetworkCallback mPermissionCallBack;

	/**
	 * With no active network, or one that is not connected or not available, this opens a Wi-Fi
	 * picker for a result under ireqCode. It stores fnCallback in m_fnCallback instead of calling
	 * it and returns false. Otherwise it calls Connected() at once and returns true, so fnCallback
	 * must be non-null in that case.
	 */
	public boolean checkNetworkAvailable(CheckNetworkCallback fnCallback, int ireqCode) {
		Intent intent;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null
			|| networkInfo.isConnected() == false
			|| networkInfo.isAvailable() == false) {
			// Below API 14 the app's own WifiControlActivity is used. Newer versions use the
			// system Wi-Fi picker with extras for its button bar and for going on after a
			// connection.
			if (Build.VERSION.SDK_INT < 14) {
			    intent = new Intent(this,WifiControlActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, ireqCode);
			} else {
				intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
				intent.putExtra("extra_prefs_show_button_bar", true);
				intent.putExtra("wifi_enable_next_on_connect", true);
				startActivityForResult(intent, ireqCode);
			}
			m_fnCallback = fnCallback;
			return false;
		}
		fnCallback.Connected();
		return true;
	}

    private void startWifiSettings() {
        // Closes open system dialogs first, then starts Wi-Fi settings in a new task.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home finishes the screen, and the event is still passed to super.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any earlier waiting dialog is dismissed and replaced. Unlike the no-argument version, this
	 * one can't be cancelled by back or by touching outside.
	 */
	private void createWaitingFIHAccountDialog(String strMsg) {
		if (!isFinishing()) {
			if (m_pdWaiting != null) {
				m_pdWaiting.dismiss();
				m_pdWaiting = null;
			}

			m_pdWaiting = new ProgressDialog(this);
			m_pdWaiting.setCancelable(false);
			m_pdWaiting.setCanceledOnTouchOutside(false);

			m_pdWaiting.setMessage(strMsg);
		}
	}

	protected void showWaitingFIHAccountDialog(String strMsg) {
		if (!isFinishing()) {
			if (m_pdWaiting == null) {
				createWaitingFIHAccountDialog(strMsg);
			} else {
				m_pdWaiting.setMessage(strMsg);
			}

			// Checking isShowing avoids calling show again on a dialog that is already visible
			// when only its message changes.
			if (m_pdWaiting.isShowing() == false) {
				m_pdWaiting.show();
			}
		}
	}

	/**
	 * Builds the waiting dialog with the default loading text and the default cancel behaviour.
	 */
	private void createWaitingFIHAccountDialog() {
		if (!isFinishing()) {
			if (m_pdWaiting != null) {
				m_pdWaiting.dismiss();
				m_pdWaiting = null;
			}
			m_pdWaiting = new ProgressDialog(this);
			m_pdWaiting.setMessage(getString(R.string.dialog_message_loading));
		}
	}

	protected void showWaitingFIHAccountDialog() {
		if (!isFinishing()) {
			if (m_pdWaiting == null) {
				createWaitingFIHAccountDialog();
			} else {
				m_pdWaiting.setMessage(getString(R.string.dialog_message_loading));
			}
			// Shows without checking isShowing, unlike the string version.
			m_pdWaiting.show();
		}
	}

	protected void dismissWaitingFIHAccountDialog() {
		// Also runs while the activity is finishing, so the dialog window is released.
		if (m_pdWaiting != null) {
			m_pdWaiting.dismiss();
			m_pdWaiting = null;
		}
	}

	/**
	 * Can return null: while finishing, createWaitingFIHAccountDialog builds nothing.
	 */
	protected ProgressDialog getProgressDialog() {
		if (m_pdWaiting == null) {
			createWaitingFIHAccountDialog();
		}
		return m_pdWaiting;
	}

	protected void registerSmsContentObservers() {
		// The Handler is bound to the looper of the calling thread. String.valueOf turns a null
		// msg.obj into "null" before it reaches smsVerify.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String strResult = String.valueOf(msg.obj);
				smsVerify(strResult);
			}
		};

		Uri uri = Uri.parse("content://sms/inbox");
		// From KITKAT on, the Telephony provider URI is used instead of the literal inbox URI. The
		// observer also watches descendant URIs.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uri = Telephony.Sms.CONTENT_URI;
		}

		smsContentObserver = new SMSContentObserver(BaseActivity.this, handler);
		getContentResolver().registerContentObserver(uri, true, smsContentObserver);
	}


	/**
	 * Does nothing if registerSmsContentObservers was never called.
	 */
	public void unregisterSmsContentObservers() {
		if(smsContentObserver != null) {
			getContentResolver().unregisterContentObserver(smsContentObserver);
		}
	}

	/**
	 * Only logs here; subclasses override it to act on the text the observer passes in.
	 */
	public void smsVerify(String strResult) {
		LogTool.d(TAG, "smsVerify: " + strResult);
	}


	public void handleLogoutClick(){
		LogTool.d(TAG, "handleLogoutClick");
		AccountManager am = AccountManager.get(getApplicationContext());
		// Only the first account of the app's type is removed. Local profile data is cleared, auto
		// backup is turned off and the screen finishes even when no account exists.
		Account[] account = am.getAccountsByType(AddAccountActivity.getAccountType(getApplicationContext()));
		if (account.length == 0) {
			LogTool.w(TAG, "We can't get getServiceToken - ERROR_ACCOUNT_NOT_EXIST");
		} else {
			LogTool.d(TAG, "m_amManager.removeAccount");
			LogTool.d(TAG, "handleLogoutClick: remove account name= " + account[0].name);
			am.removeAccount(account[0], null, null);
		}
		CommonUtils.clearUserProfileCotentprovider(getApplicationContext());
		CommonUtils.handleAutoBackup(getApplicationContext(), false);
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public String getPackageName() {
		return "com.hmdglobal.appstore.lite";
	}

	public String markPhoneNumber(String strPhoneNumber){
		if(strPhoneNumber!=null && strPhoneNumber.length() > 11 ) {
			LogTool.d(TAG, "length = " + strPhoneNumber.length());
			// Only numbers longer than 11 characters are masked, by swapping characters 6 through
			// 10 for asterisks. For example, "+8613812345678" has "12345" at those positions and
			// becomes "+861381*****678".
			strPhoneNumber = strPhoneNumber.replace(strPhoneNumber.substring(6, 11), "*****");
		}
		return strPhoneNumber;
	}

	/**
	 * Records when an SMS was sent and for which user, for getSendSMSCheck to read. apply() writes
	 * asynchronously.
	 */
	public void setSMSCurrentUser(long timeSend, String strUserID) {
		SharedPreferences loginPrefs = getSharedPreferences("sns_login.prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = loginPrefs.edit();
		editor.putLong("sns_countdown_time", timeSend);
		editor.putString("sns_activate_id", strUserID);
		editor.apply();
	}

	public boolean getSendSMSCheck(String strUserID) {
		boolean blCheckOK = false;
		long nowTime = System.currentTimeMillis();

		// get the countdown time
		SharedPreferences loginPrefs = getSharedPreferences("sns_login.prefs", MODE_PRIVATE);
		long countTime = loginPrefs.getLong("sns_countdown_time", 0L);
		String lastID = loginPrefs.getString("sns_activate_id", "UnKnown");

		LogTool.d(TAG, "countTime=" + countTime);
		LogTool.d(TAG, "lastID=" + lastID);
		LogTool.d(TAG, "strUserID = " + strUserID);
		// Sending is allowed once more than 60 s have passed, or for a different user. For
		// example, countTime 1000 and nowTime 61001 gives 61000 < 61001, so it returns true. With
		// nothing stored, countTime is 0, so the check passes once the clock is past 60000 ms.
		if(countTime + MAX_COUNTDOWN_TIME_OUT < nowTime ||
			lastID.equals(strUserID) == false) {
			blCheckOK = true;
		}
		return blCheckOK;

	}

	public boolean isCurrentUserOwner (Context context)  {
	// the owner user has handle 0; any failure counts as not owner
		boolean blResult = true;
		try {
			// getUserHandle is looked up through reflection, not called directly.
			Method getUserHandleMethod = UserManager.class.getMethod("getUserHandle");
			int userHandle = (Integer) getUserHandleMethod.invoke(context.getSystemService(Context.USER_SERVICE));
			if (userHandle == 0) {
				blResult = true;
			} else {
				blResult = false;
			}
		} catch (Exception e) {
			blResult = false;
		}
		return blResult;
	}

}
