/*
 * Lets the user view and edit an account profile: display name, gender, birthday, email, address
 * and a portrait. onCreate builds the form and takes the first account of the app's type. After a
 * network check it either fetches the profile (DESCRIBE) or first gets a token and then fetches
 * (LOGIN). Every command runs its web request on a new CommandThread. Responses fill the form
 * through updateUI, or set the shared done/fail flags that checkUpdateDone combines to decide
 * whether to finish. Picked photos go through PhotoHandler and onPhotoSelected into temporary
 * files, which onDestroy deletes. UserData keeps the fetched values next to the edited ones so
 * saving and leaving can tell whether anything changed.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.AndroidNetworkingAPI;
import com.melrolia.C2DMProxy.WebAPI.AndroidNetworkingAPIStatusListener;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusNoValue;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.Photo.FihPhotoMask;
import com.melrolia.C2DMProxy.c2dm.Photo.ImageResizer;
import com.melrolia.C2DMProxy.c2dm.Photo.PhotoSelectionHandler;
import com.melrolia.C2DMProxy.c2dm.Photo.Utility;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Profile form screen whose save is split into two parallel halves, profile fields and picture.
 * These are tracked by boolean flags that are written from request callbacks and read in
 * checkUpdateDone.
 */
public class ModifyAccountActivity extends BaseActivity{

	public static final String TAG ="ModifyAccountActivity";
	/**
	 * Intent extra key. When true the screen is in create-account mode: it logs in with the
	 * login_account and login_account_pw extras before fetching, hides the Up arrow, labels the
	 * button Next, ignores Back, and opens the success screen after a save instead of finishing.
	 */
	public static final String  NEED_TO_GRANTTOKEN ="Need_to_GrantToken";

	private EditText m_etDisplayName, m_etBirthday, m_etModifyEmail,
			m_etModifyAddress;
	private TextView m_tvError;
	private CommandThread m_thdCommand;
	private AccountManager m_amManager;
	private Account m_acntUser;
	private UserData m_udUser;
	private Spinner m_spinSex;
	private Button m_btnSave;
	/**
	 * Completion flags for the two halves of one save. saveButtonClicked clears both, and
	 * checkUpdateDone needs both set before it finishes.
	 */
	private boolean isUpdatePictureDone, isUpdateProfileDone;
	/**
	 * Set by any failing request: profile update, picture upload, picture delete or token grant.
	 * While set it blocks finishing and lets checkUpdateDone re-enable Save.
	 */
	private boolean isUpdateProfileFail;
	private boolean isCreateAccount;
	
	/**
	 * Compressed bytes of the last picked photo. They are decoded again to build the masked
	 * portrait.
	 */
	private byte[] mNewPhotoData = null;
	/**
	 * Masked portrait currently shown. It is recycled before a new one replaces it.
	 */
	private Bitmap mPortraitBitmap = null;
	private ImageView mPortrait = null;	
	
	private boolean bHasNewPhoto = false;        // this persists new photo flag
	private boolean bNeedDeletePhoto = false;  // this persists delete-photo flag
	/**
	 * True when the fetched profile had a picture URL. Removing the photo copies this into
	 * bNeedDeletePhoto, so a delete request is only sent when the server actually holds a picture.
	 */
	private boolean bHasPhoto_Cloud = false;
	private boolean bHasPhoto_now = false;        // this tells the current state of the display photo, either cloud or newfile
	private PhotoHandler mPhotoHandler;
	private boolean isPictureChange;
	/**
	 * File written from the masked portrait, which doUpdatePicture uploads. It can outlive a later
	 * removal, so uploads also require bHasNewPhoto.
	 */
	private File newPicturefile;
	/**
	 * Every portrait file written during this screen's life, so onDestroy can delete them all and
	 * not just the last one.
	 */
	private ArrayList <File> photoArrayList;
	/**
	 * Result of this request code is routed to the network-check callback m_fnCallback;
	 * REQUEST_CODE_DEFAULT is used for the create-mode success screen.
	 */
	private static final int REQUEST_CODE_WIFI = 1;
	private static final int REQUEST_CODE_DEFAULT=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.d(TAG, "onCreate()");
		setContentView(R.layout.authenticator_modify);
		setTitle(R.string.title_edit_personal_profile);
		// Read before initView, because initView chooses the title, the Up arrow and the button
		// text from this flag.
		isCreateAccount = getIntent().getBooleanExtra(NEED_TO_GRANTTOKEN, false);	
		
		// initView must run before initParams is harmless either way, but both must run before the
		// network check, whose callback starts requests that use the views and flags.
		initView();
		initParams();
		
		// m_acntUser stays null when no account of the type exists, so these reads are skipped.
		// The values found are only logged.
		if (m_acntUser != null) {
			try {
				String sz3rdParty = m_amManager.getUserData(m_acntUser,
						"account_3rdparty");
				boolean is3rdParty = false;
				if (!TextUtils.isEmpty(sz3rdParty)) {
					is3rdParty = Boolean.parseBoolean(sz3rdParty);

				}
				String szActivated = m_amManager.getUserData(m_acntUser,
						"account_activated");
				boolean isActivated = false;
				// Boolean.parseBoolean returns false for null or any text other than "true", so a
				// missing value needs no isEmpty check here.
				isActivated = Boolean.parseBoolean(szActivated);
				LogTool.i(TAG, "onCreate() isFrom3rdParty:"
						+ is3rdParty+" ,isActivated:"+isActivated);

			} catch (Exception e) {
				LogTool.d(TAG, "Catch Account Manager getUserData exception");
			}
		}

		// Connected starts LOGIN in create mode (its success then runs DESCRIBE) or DESCRIBE
		// directly. Cancel closes the screen.
		checkNetworkAvailable(new CheckNetworkCallback() {

			@Override
			public void Connected() {
				LogTool.i(TAG, "Network is connected!!!");
				if (isCreateAccount) {
					executeCommand(CommandThread.LOGIN);
				} else {
					executeCommand(CommandThread.DESCRIBE);
				}

			}

			@Override
			public void Cancel() {

				finish();
			}

		}, 0x0001);

	}
	/**
	 * Resets the save flags and creates the temp-file list. deleteLocalPhoto checks the list for
	 * null because onDestroy may run before this.
	 */
	protected void initParams(){
		isUpdatePictureDone=false;
		isUpdateProfileDone=false;
		isUpdateProfileFail=false;
		isPictureChange=true;
		photoArrayList = new ArrayList<File>();

	}
	@Override
	protected void onResume() {
		super.onResume();
		LogTool.d(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideDialog(DIALOG_LOADING);
		hideDialog(DIALOG_UPLOADING);
		LogTool.d(TAG, "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes every portrait file written by onPhotoSelected, whether it was uploaded or not.
		deleteLocalPhoto();
		LogTool.d(TAG, "onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode
				+ ", resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_CODE_WIFI:
		
			if (m_fnCallback != null) {
				if (resultCode == RESULT_OK) {
					m_fnCallback.Connected();	
				} else {
					m_fnCallback.Cancel();
				}
			}
			
			break;
		case REQUEST_CODE_DEFAULT:
			// The success screen's data is passed on to whoever started this activity.
			setResult(RESULT_OK, data);
			finish();
				
			break;
			
		// photo picked from gallery, camera or crop
		case PhotoSelectionHandler.REQUEST_CODE_CAMERA_WITH_DATA:
		case PhotoSelectionHandler.REQUEST_CODE_PHOTO_PICKED_WITH_DATA:
		case PhotoSelectionHandler.REQUEST_CROP_PHOTO:
			mPhotoHandler.handlePhotoActivityResult(requestCode,resultCode,data);
			
			break;
		}

	}

	private void initView() {
		mPhotoHandler = new PhotoHandler(this);
		m_etDisplayName = (EditText) findViewById(R.id.authenticator_modify_et_name);
		 // Makes the field focusable on first touch and returns false, so normal touch handling
		 // still places the cursor and opens the keyboard.
		 m_etDisplayName.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				v.setFocusable(true);  
                v.setFocusableInTouchMode(true);
				return false;
			}
		});
		 m_etDisplayName.addTextChangedListener(mModifyUITextWatcher);


		m_etBirthday = (EditText) findViewById(R.id.authenticator_modify_et_birth);
		// Gaining focus opens the date picker. removeDialog drops the cached managed dialog, so a
		// fresh one is built for the field's current text.
		m_etBirthday
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							removeDialog(DIALOG_DATE_PICKER);
							showDateDialog(m_etBirthday);
						}

					}
				});
		// Click also opens the picker, which covers taps when the field already has focus and no
		// focus change fires. The keyboard is hidden first.
		m_etBirthday.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {

				// hide softkeyboard
				InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
				IBinder windowToken = v.getWindowToken();
				// The window token is null when the view is not attached, and then there is no
				// keyboard window to hide.
				if (windowToken != null) {
					imm.hideSoftInputFromWindow(windowToken, 0);
				}

				removeDialog(DIALOG_DATE_PICKER);
				showDateDialog(m_etBirthday);
			}

		});
		
		m_etBirthday.addTextChangedListener(mModifyUITextWatcher);

		// sex adapter
		m_spinSex = (Spinner) findViewById(R.id.authenticator_modify_spin_sex);
		HintSpinnerAapter sexAdapter = new HintSpinnerAapter(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.ary_sexs));
		sexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String strPrompt = m_spinSex.getPrompt().toString();
		sexAdapter.BindToTarget(m_spinSex, strPrompt);

		m_btnSave = (Button) findViewById(R.id.authenticator_modify_btn_next);
		m_btnSave.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				saveButtonClicked();

			}

		});

		m_etModifyEmail = (EditText) findViewById(R.id.authenticator_modify_et_email);
		 m_etModifyEmail.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				v.setFocusable(true);  
                v.setFocusableInTouchMode(true);
				return false;
			}
		});
		 m_etModifyEmail.addTextChangedListener(mModifyUITextWatcher);

		m_etModifyAddress = (EditText) findViewById(R.id.authenticator_modify_et_address);
		 m_etModifyAddress.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				v.setFocusable(true);  
                v.setFocusableInTouchMode(true);
				return false;
			}
		});
		 m_etModifyAddress.addTextChangedListener(mModifyUITextWatcher);

		
		// Save starts enabled, and every text change re-runs this same check.
		checkModifyUISave();

		// photo
		mPortrait = (ImageView) findViewById(R.id.authenticator_modify_image);
		mPortrait.setOnClickListener(mPhotoHandler);

		m_tvError = (TextView) findViewById(R.id.authenticator_modify_tv_error);
		// Uses only the first account of the app's type. With none, m_acntUser stays null.
		m_amManager = AccountManager.get(this);
		Account[] accnts = m_amManager.getAccountsByType(AddAccountActivity
				.getAccountType(this));
		if (accnts.length == 0) {
			LogTool.d(TAG, "Can not get Account. some problem happened");
		} else {
			m_acntUser = accnts[0];
			LogTool.i(TAG,
					"The current user account name is " + m_acntUser.name);
		}

		// Create mode hides Up so the user cannot leave the setup flow from the action bar.
		if (isCreateAccount) {
			ActionBar actionBar = getActionBar();
			if (actionBar!=null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
			 
			setTitle(R.string.title_set_personal_profile_title);
			m_btnSave.setText(R.string.button_next);
		} else {
			setTitle(R.string.title_edit_personal_profile);
			m_btnSave.setText(R.string.button_save);
		}


	}

	/**
	 * Validates, copies the form into UserData and compares it with the fetched snapshot. With no
	 * field change and no photo added or removed it just finishes. Otherwise it starts the profile
	 * and picture commands together. Both report into checkUpdateDone, which finishes only after
	 * both succeed.
	 */
	public void saveButtonClicked() {
		LogTool.i(TAG, "After click submit, we get user data successfully? "
				+ (m_udUser != null));

		if (checkProfileSave() == false)
			return;

		// Save stays disabled until a failure path in checkUpdateDone re-enables it, which
		// prevents a second overlapping save.
		m_btnSave.setEnabled(false);
		isUpdateProfileDone = false;
		isUpdatePictureDone = false;
		isUpdateProfileFail = false;

		// m_udUser is null when the profile fetch never succeeded. The new object has no snapshot
		// and a null m_dataChange, which setData assigns through setProfile before the test below
		// reads it.
		if (m_udUser == null)
			m_udUser = new UserData();
		setData();

		// Example: the fetched birthday "1990-01-05" left untouched passes through setProfile
		// unchanged and equals the snapshot, so with no other edits and no photo action the screen
		// just closes.
		if (m_udUser.m_dataChange == false && !bHasNewPhoto
				&& !bNeedDeletePhoto) {
			LogTool.d(TAG, "Nothing change");
			this.finish();
		} else {
			LogTool.d(TAG, "Need to update " + m_udUser.m_dataChange
					+ bHasNewPhoto + bNeedDeletePhoto
					+ bHasPhoto_Cloud + bHasPhoto_now);
			executeCommand(CommandThread.UPDATE_PROFILE);
			executeCommand(CommandThread.UPDATE_PROFILE_PIC);

		}

	}

	/**
	 * Maps the spinner's first entry to "M" and second to "F". With no real selection the gender
	 * is null. Blank names are filled in before the values are handed to UserData.setProfile.
	 */
	public void setData() {
		String szGender = null;

		if (((HintSpinnerAapter) m_spinSex.getAdapter())
				.IsSelected(m_spinSex)) {
			if (m_spinSex.getSelectedItem().equals(
					getResources().getStringArray(R.array.ary_sexs)[0]))
				szGender = "M";
			else if (m_spinSex.getSelectedItem().equals(
					getResources().getStringArray(R.array.ary_sexs)[1]))
				szGender = "F";
		}
		// An empty or whitespace-only name such as "  " is replaced in the field itself with the
		// fetched account id, and that value is then saved as the display name.
		if (m_etDisplayName.getText().toString().length() == 0) {

			m_etDisplayName.setText(m_udUser.m_szAccountID_Cloud);
		}else if ("".equals(m_etDisplayName.getText().toString().trim())) {
			m_etDisplayName.setText(m_udUser.m_szAccountID_Cloud);
		}

		m_udUser.setProfile(m_etDisplayName.getText().toString(), szGender,
				m_etBirthday.getText().toString(), m_etModifyEmail.getText()
						.toString(), m_etModifyAddress.getText().toString());

	}

	/**
	 * Returns false on the first rule broken and shows its message in m_tvError. The text watcher
	 * clears the message on the next edit. Limits are 100 characters for email, address and name.
	 */
	private boolean checkProfileSave() {
		
		String szAddress = m_etModifyAddress.getText().toString();
		String szEmail = m_etModifyEmail.getText().toString();
		String szDisplayName = m_etDisplayName.getText().toString();

		if (szEmail != null) {
			Pattern pattern = Patterns.EMAIL_ADDRESS;
			Matcher matcher = pattern.matcher(szEmail);
			// An empty email skips the format rule: "" does not match the pattern, but its length
			// is 0, so the field may be left blank.
			if (!matcher.matches() && szEmail.length() > 0) {
				m_tvError
						.setText(R.string.settings_option_modify_profile_email_invalid);
				return false;
			}
			
			if (szEmail.length() > 100) {
				m_tvError
						.setText(R.string.settings_option_modify_profile_email_too_long);
				return false;
			}
			
		}
		
		if (szAddress != null) {
			if (szAddress.length() > 100) {
				m_tvError
						.setText(R.string.settings_option_modify_profile_address_too_long);
				return false;
			}
		}
		
		if (szDisplayName != null) {
			if (szDisplayName.length() > 100) {
				m_tvError
						.setText(R.string.settings_option_modify_profile_name_too_long);
				return false;
			}
		}
		return true;
	}

	/**
	 * Save is enabled unconditionally. This is the single place the text watcher calls to decide
	 * the button state.
	 */
	private void checkModifyUISave() {
		boolean bEnableSaveBtn = true;

		m_btnSave.setEnabled(bEnableSaveBtn);

	}

	/**
	 * Shows the progress dialog for the command (none for DELETE_PROFILE_PIC), then starts a new
	 * thread for it. m_thdCommand only refers to the latest thread. Earlier ones keep running.
	 */
	private void executeCommand(int iCommand) {

		LogTool.i(TAG, "Execute Command " + iCommand);

		switch (iCommand) {
		case CommandThread.DESCRIBE:

			showDialog(DIALOG_LOADING);
			LogTool.d(TAG, "showDialog DIALOG_LOADING " + iCommand);

			break;
		case CommandThread.UPDATE_PROFILE:

			showDialog(DIALOG_UPLOADING);
			LogTool.d(TAG, "showDialog DIALOG_UPLOADING " + iCommand);
			break;
		case CommandThread.UPDATE_PROFILE_PIC:
			showDialog(DIALOG_UPLOADING);
			LogTool.d(TAG, "showDialog DIALOG_UPLOADING " + iCommand);
			break;
		case CommandThread.LOGIN:
			showDialog(DIALOG_LOADING);
			LogTool.d(TAG, "showDialog DIALOG_LOADING LOGIN" + iCommand);
			break;

		default:
			break;

		}

		m_thdCommand = new CommandThread(iCommand);
		m_thdCommand.start();

	}

	/**
	 * Runs exactly one command per instance. run dispatches on the code given to the constructor,
	 * and an unknown code does nothing.
	 */
	public class CommandThread extends Thread {
		public static final int DESCRIBE = 0;
		public static final int UPDATE_PROFILE = 1;
		public static final int UPDATE_PROFILE_PIC = 2;
		public static final int LOGIN = 3;
		public static final int DELETE_PROFILE_PIC = 4;
		private int m_iCommand;

		public CommandThread(int iCommand) {
			m_iCommand = iCommand;
		}

		@Override
		public void run() {

			switch (m_iCommand) {
			case DESCRIBE:
				doGetDetailProfile();
				break;
			case UPDATE_PROFILE:
				doUpdateProfile();
				break;
			case UPDATE_PROFILE_PIC:
				doUpdatePicture();
				break;
			case LOGIN:
				doGrantToken();
				break;
			case DELETE_PROFILE_PIC:
				doDeletePicture();
				break;
			default:
				break;
			}
		}

		/**
		 * Fetches the profile with no body. Success hides the loading dialog and fills the form
		 * through updateUI. Failure shows a message chosen by the error string, with
		 * account_not_found getting its own text.
		 */
		private void doGetDetailProfile() {
			AccountVolley oLogin = AccountVolley
					.getInstance(getApplicationContext());

			oLogin.requestWebService(API_Type.GET_DETAIL_PROFILE,
					"application/json; charset=utf-8",
					WebServiceUtils.getAuthorization(getApplicationContext(),
							API_Type.GET_DETAIL_PROFILE), null,
					ReportStatusGetDetailProfile.class,
					new Response.Listener<ReportStatusGetDetailProfile>() {
						@Override
						public void onResponse(
								ReportStatusGetDetailProfile status) {

							hideDialog(DIALOG_LOADING);
							LogTool.d(TAG, "hideDialog");
							updateUI(status);

						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							hideDialog(DIALOG_LOADING);
							LogTool.d(TAG, "hideDialog");
							FihVolleyError fihvolleyError = new FihVolleyError(
									error, getApplicationContext());
							int iStatusCode = fihvolleyError.getStatusCode();
							String szError = fihvolleyError.getError();
							String szDescription = fihvolleyError
									.getError_description();
							LogTool.d(TAG, "Status code = " + iStatusCode
									+ ",Error = " + szError + ", Description = "
									+ szDescription);

							if (szError.equals("account_not_found")) {
								showDialog(DIALOG_MESSAGE_EXIT,
										R.string.network_option_error_invalidaccount);

							} else {
								showDialog(DIALOG_MESSAGE_EXIT,
										R.string.network_option_error_native);

							}

						}
					}, TAG);
		}

		/**
		 * Sends all five form values from m_udUser. Success marks the profile half done, and
		 * failure shows a message and sets the fail flag. Both paths end in checkUpdateDone.
		 */
		private void doUpdateProfile() {
			AccountVolley oLogin = AccountVolley
					.getInstance(getApplicationContext());

			Map<String, String> params = new HashMap<String, String>();
			params.put("display_name", m_udUser.m_szDisplayName);
			params.put("gender", m_udUser.m_szGender);
			params.put("birthday", m_udUser.m_szBirthday);
			// The locale is sent as a fixed value and is not taken from the device.
			params.put("locale", "TW");
			params.put("email", m_udUser.m_szEmail);
			params.put("address", m_udUser.m_szAddress);

			oLogin.requestWebService(
					API_Type.UPDATE_PROFILE,
					"application/json; charset=utf-8",
					WebServiceUtils.getAuthorization(getApplicationContext(),
							API_Type.UPDATE_PROFILE), params,
					ReportStatusNoValue.class,
					new Response.Listener<ReportStatusNoValue>() {
						@Override
						public void onResponse(ReportStatusNoValue status) {
							hideDialog(DIALOG_UPLOADING);
							isUpdateProfileDone = true;
							checkUpdateDone();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							hideDialog(DIALOG_UPLOADING);
							FihVolleyError fihvolleyError = new FihVolleyError(
									error, getApplicationContext());
							int iStatusCode = fihvolleyError.getStatusCode();
							String szError = fihvolleyError.getError();
							String szDescription = fihvolleyError
									.getError_description();
							LogTool.d(TAG, "Status code = " + iStatusCode
									+ ",Error = " + szError + ", Description = "
									+ szDescription);

							if (szError.equals("account_not_found")) {

								showDialog(DIALOG_MESSAGE,
										R.string.network_option_error_invalidaccount);

							} else {
								showDialog(DIALOG_MESSAGE,
										R.string.network_option_error_native);
							}
							isUpdateProfileFail = true;
							checkUpdateDone();

						}
					}, TAG);
		}

		/**
		 * Takes one of three paths. It uploads the new file, or deletes the server picture when
		 * removal was requested, or, when neither applies, marks the picture half done at once.
		 */
		private void doUpdatePicture() {
			// bHasNewPhoto is cleared by a removal, so a file left from an earlier pick is not
			// uploaded after the user removed that photo.
			if (newPicturefile != null && bHasNewPhoto == true) {
				AndroidNetworkingAPI.uploadFile(getApplicationContext(),
						newPicturefile, androidNetworkingAPIStatusListener);
			} else {
				if (bNeedDeletePhoto) {

					// This starts yet another thread, whose callbacks set isUpdatePictureDone, and
					// on failure also isUpdateProfileFail.
					executeCommand(CommandThread.DELETE_PROFILE_PIC);
				} else {
					LogTool.d(
							TAG,
							"newPicturefile==null, do not uploadFile and dismissdialog directly");
					hideDialog(DIALOG_UPLOADING);
					// The flag is set and checked on the UI thread here, while the other half may
					// still be running its own request.
					runOnUiThread(new Runnable() {
						public void run() {
							isUpdatePictureDone = true;
							checkUpdateDone();
						}
					});

				}

			}

		}

		/**
		 * Gets a token with the username reformatted by AccountFormat, the password from the
		 * intent and a fixed scope list. A non-null response chains DESCRIBE to fill the form.
		 */
		private void doGrantToken() {
			AccountVolley oLogin = AccountVolley
					.getInstance(getApplicationContext());

			String szUserName = getIntent().getStringExtra("login_account");
			String szPassWord = getIntent().getStringExtra("login_account_pw");
			Map<String, String> params = new HashMap<String, String>();

			params.put("username", AccountFormat.changeNewAPINumberFormat(szUserName));
			params.put("password", szPassWord);
			params.put("scope",
					"public_profile,picture,email,phone,password,question,address");

			oLogin.requestWebService(
					API_Type.GRANT_TOKEN,
					"application/json; charset=utf-8",
					WebServiceUtils.getAuthorization(getApplicationContext()), params,
					ReportToken.class, new Response.Listener<ReportToken>() {
						@Override
						public void onResponse(ReportToken status) {

							if (status == null) {
								LogTool.d(TAG, "response is null");
								return;
							}
							executeCommand(CommandThread.DESCRIBE);

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							hideDialog(DIALOG_LOADING);
							FihVolleyError fihvolleyError = new FihVolleyError(
									error, getApplicationContext());
							int iStatusCode = fihvolleyError.getStatusCode();
							String szError = fihvolleyError.getError();
							String szDescription = fihvolleyError
									.getError_description();
							LogTool.d(TAG, "Status code = " + iStatusCode
									+ ",Error = " + szError + ", Description = "
									+ szDescription);

							if (szError.equals("account_not_found")) {

								showDialog(DIALOG_MESSAGE,
										R.string.network_option_error_invalidaccount);

							} else {
								showDialog(DIALOG_MESSAGE,
										R.string.network_option_error_native);
							}
							// Before any save, both done flags are still false from initParams, so
							// this checkUpdateDone call takes neither branch.
							isUpdateProfileFail = true;
							checkUpdateDone();

						}
					}, TAG);

		}

		/**
		 * Sends a delete request with an empty parameter map. Success marks the picture half done.
		 * Every error also marks it done together with the fail flag, so the save ends without
		 * finishing, unless invalid_token has already closed the screen.
		 */
		private void doDeletePicture() {
			AccountVolley oLogin = AccountVolley
					.getInstance(getApplicationContext());
			HashMap<String, String> params = new HashMap<String, String>();
			oLogin.requestWebServiceDelete(405,
					"application/json; charset=utf-8",
					WebServiceUtils.getAuthorization(getApplicationContext(),
							API_Type.UPDATE_PROFILE), params,
					ReportStatusNoValue.class,
					new Response.Listener<ReportStatusNoValue>() {
						@Override
						public void onResponse(ReportStatusNoValue status) {
							LogTool.d(TAG, "doDeletePicture complete ");
							isUpdatePictureDone = true;
							checkUpdateDone();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideDialog(DIALOG_LOADING);
							FihVolleyError fihvolleyError = new FihVolleyError(
									error, getApplicationContext());

							int iStatusCode = fihvolleyError.getStatusCode();
							String szError = fihvolleyError.getError();
							String szDescription = fihvolleyError
									.getError_description();
							LogTool.d(TAG, "Status code = " + iStatusCode
									+ ",Error = " + szError + ", Description = "
									+ szDescription);

							if (szError.equals("account_not_found")) {

								showDialog(DIALOG_MESSAGE,
										R.string.network_option_error_invalidaccount);

							} else if (szError.equals("invalid_token")) {
								finish();
							} else if (szError.equals("insufficient_scope")) {
								LogTool.d(TAG, "Scope error");
							} else if (szError.equals("delete_user_picture_fail")) {
								showDialog(DIALOG_MESSAGE_EXIT,
										R.string.settings_option_modify_profile_upload_pic_fail_msg);
							} else {
								showDialog(DIALOG_MESSAGE_EXIT,
										R.string.network_option_error_native);

							}
							isUpdatePictureDone = true;
							isUpdateProfileFail = true;
							checkUpdateDone();
						}
					}, TAG);

		}
	}

	/**
	 * Callbacks for the file upload started in doUpdatePicture. Success marks the picture half
	 * done, and failure marks it done and failed.
	 */
	private AndroidNetworkingAPIStatusListener androidNetworkingAPIStatusListener = new AndroidNetworkingAPIStatusListener() {

		@Override
		public void onSuccess() {
			LogTool.d(TAG, "androidNetworkingAPIStatusListener: onSuccess");
			hideDialog(DIALOG_UPLOADING);
			isUpdatePictureDone = true;
			checkUpdateDone();

		}

		@Override
		public void onFail(String statusInfo) {
			LogTool.d(TAG, "androidNetworkingAPIStatusListener onFail: status="
					+ statusInfo);
			hideDialog(DIALOG_UPLOADING);
			// The dialog is posted to the UI thread because this listener does not assume which
			// thread calls it.
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(DIALOG_MESSAGE_EXIT,
							R.string.settings_option_modify_profile_upload_pic_fail_msg);
				}
			});
			isUpdatePictureDone = true;
			isUpdateProfileFail = true;
			checkUpdateDone();
		}
	};

	/**
	 * Fills the form from the fetched profile and takes the UserData snapshot that later edits are
	 * compared against. It also decides from the picture URL whether a server photo exists.
	 */
	public void updateUI(ReportStatusGetDetailProfile status) {
		// Falls back to the account name when no display name is set.
		String szDisplayName = (status.getDisplay_name() != null) ? status
				.getDisplay_name() : status.getAccount();
		m_etDisplayName.setText(szDisplayName);

		String szSex = status.getGender();
		String szSelectedSex = null;
		// A null gender leaves the spinner unchanged. Any value other than "F" selects the first
		// entry.
		if (szSex != null) {
			if (szSex.equals("M")) {

				szSelectedSex = getResources().getStringArray(R.array.ary_sexs)[0];

			} else if (szSex.equals("F")) {
				szSelectedSex = getResources().getStringArray(R.array.ary_sexs)[1];

			} else if (szSex.equals("U")) {
				szSelectedSex = getResources().getStringArray(R.array.ary_sexs)[0];

				// Default: male
			}else{
				// Default: male
				szSelectedSex=getResources().getStringArray(R.array.ary_sexs)[0];
			}

			// Selects the first spinner item whose text equals the chosen entry. With no match the
			// selection stays as it was.
			for (int iSex = 0; iSex < m_spinSex.getCount(); iSex++) {
				if (m_spinSex.getItemAtPosition(iSex).equals(szSelectedSex)) {
					m_spinSex.setSelection(iSex);
					break;
				}
			}
		}

		String szBirthday = status.getBirthday();
		m_etBirthday.setText(szBirthday);

		String szEmail = status.getEmail();
		m_etModifyEmail.setText(szEmail);

		String szAddress = status.getAddress();
		m_etModifyAddress.setText(szAddress);

		// The stored gender is the raw server value, not the spinner text. A birthday that does
		// not parse as yyyy-MM-dd leaves the snapshot birthday null.
		m_udUser = new UserData(szDisplayName, szSex, szBirthday,
				szEmail, szAddress, status.getAccount());

		// photo
		String m_szPicture_URL = status.getPicture_url();
		LogTool.d(TAG, "picture_Url =" + m_szPicture_URL);
		// A null or empty URL means no server photo. Otherwise Picasso shows the placeholder until
		// the image loads.
		if (m_szPicture_URL != null && !"".equals(m_szPicture_URL)) {
			bHasPhoto_Cloud = true;
			bHasPhoto_now = true;
			Picasso.with(getApplicationContext()).load(m_szPicture_URL)
					.placeholder(R.drawable.account_default_photo)
					.into(mPortrait);
		} else {
			bHasPhoto_Cloud = false;
			bHasPhoto_now = false;
			mPortrait.setImageResource(R.drawable.account_default_photo);
		}


	}

	public void checkUpdateDone() {
		LogTool.d(TAG, "checkUpdateDone" + isUpdatePictureDone + isUpdateProfileFail + isUpdateProfileDone);
		// The screen finishes only when both halves report done. A failed photo step sets both
		// isUpdatePictureDone and isUpdateProfileFail, so Save is re-enabled instead of finishing.
		if (isUpdatePictureDone && isUpdateProfileDone && !isUpdateProfileFail) {
			LogTool.d(TAG, "isUpdatePictureDone && isUpdateProfileDone");
			
			// Announces a successful save to other components through a broadcast whose action
			// comes from a string resource.
			sendBroadcast(new Intent(getString(R.string.android_account_intent_action_update_profile_success_notify)));
			if(isCreateAccount){

				// Opens the success screen with layout ids and the login name. Its result comes
				// back through REQUEST_CODE_DEFAULT, which finishes this screen.
				Intent intent = new Intent();
				intent.setClass(ModifyAccountActivity.this, MelroliaAccountAuthenticatorActivity.class);
				intent.putExtra("ui_layout", R.layout.authenticator_success);
				intent.putExtra("success_ID",R.layout.authenticator_input_account);
				intent.putExtra("login_account",getIntent().getStringExtra("login_account"));
				startActivityForResult(intent,REQUEST_CODE_DEFAULT);
				setResult(RESULT_OK);
			}else{
				
				ModifyAccountActivity.this.finish();
			}
			

		} else if (isUpdatePictureDone && isUpdateProfileFail) {

			// This may run off the UI thread, so the button is touched on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {

					m_btnSave.setEnabled(true);

				}
			});

		}

	}

	// ////////////
	//Photo picture
	// ////////////


	/**
	* This class is to handle the photo selection widgets
	*/
	final class PhotoHandler extends PhotoSelectionHandler {
		/**
		 * Output Uri of the last photo activity started. The base class reads it back through
		 * getCurrentPhotoUri.
		 */
		private Uri mCurrentPhotoUri;

		public PhotoHandler(Context context) {
			super(context);
		}
		
		@Override
		public boolean getStatus() {
			return bHasPhoto_now;
		}

		@Override
		public PhotoActionListener getListener() {
			return mPhotoListener;
		}

		@Override
		protected void startPhotoActivity(Intent intent, int requestCode,
				Uri outputUri) {
			if (requestCode != REQUEST_REMOVE_PHOTO) {
				mCurrentPhotoUri = outputUri;
				ModifyAccountActivity.this.startActivityForResult(intent, requestCode);
			} else {
				bHasNewPhoto = false;
				// Example: with a server photo, removal marks a delete for the next save. With
				// only a freshly picked photo it just drops that pick and nothing is sent.
				bNeedDeletePhoto = bHasPhoto_Cloud;
				bHasPhoto_now = false;
				mPortrait.setImageResource(R.drawable.account_default_photo);
			}
		}

		private PhotoActionListener mPhotoListener = new PhotoActionListener() 
		{
			@Override
			public void onPhotoSelected(Uri imageUri) 
				throws FileNotFoundException
			{
				ModifyAccountActivity.this.onPhotoSelected(imageUri);
			}

			@Override
			public Uri getCurrentPhotoUri() 
			{
				return mCurrentPhotoUri;
			}
		};
	}

	
	/**
	 * Deletes every recorded temp file. The result of File.delete is ignored, and any exception is
	 * logged so destruction continues.
	 */
	private void deleteLocalPhoto(){
		if (photoArrayList!=null) {
			try {
				LogTool.d(TAG, "photo ArrayList size " + photoArrayList.size());
				for (int i = 0; i < photoArrayList.size(); i++) {
					File file = photoArrayList.get(i);
					if (file != null) {
						file.delete();
					}

				}
				LogTool.d(TAG, "delete file finish");
			} catch (Exception e) {
				LogTool.e(TAG, "Delete file Exception " + e);
			}
		}
	}

	/**
	 * The file picked from camera, gallery, or cropped 
	 */
	private void onPhotoSelected(Uri imageUri) throws FileNotFoundException 
	{
		// Decodes a sampled bitmap from the Uri and compresses it to bytes. It then decodes those
		// bytes again, masks the result, shows it and saves it to a file for upload. Finally it
		// sets the flags so the next save uploads it and does not delete.
		LogTool.d(TAG, "inputUri path: " + imageUri.toString());		
		Bitmap bitmap = ImageResizer.decodeSampledBitmapFromStream(this, imageUri, 256, 320);
		mNewPhotoData = Utility.getByteAndCompress(bitmap);
		// Each intermediate bitmap is recycled as soon as the next stage has been built from it.
		bitmap.recycle();		
		
		// The old portrait is recycled before being replaced, so repeated picks do not keep
		// earlier bitmaps in memory.
		if (mPortraitBitmap != null)
		{
			mPortraitBitmap.recycle();
			mPortraitBitmap = null;
		}		
		
		Bitmap b = Utility.getImage(mNewPhotoData);
		mPortraitBitmap = FihPhotoMask.getCroppedBitmap(b, 261);
		b.recycle();
		mPortrait.setImageBitmap(mPortraitBitmap);
		newPicturefile = Utility.savebitmap(mPortraitBitmap,getApplicationContext());
		LogTool.d(TAG, "newPicturefile size = "+newPicturefile.length());
		// Recorded so onDestroy deletes it even if a later pick replaces newPicturefile.
		photoArrayList.add(newPicturefile);
		bHasNewPhoto = true;
		bNeedDeletePhoto = false;
		bHasPhoto_now = true;
		
		// The source content behind the Uri is deleted once the portrait file has been written.
		this.getContentResolver().delete(imageUri, null, null);
		
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionStr, int[] grantResults){
		// Only camera permission results are forwarded to the photo handler, and super is not
		// called.
		if (requestCode == PhotoSelectionHandler.PERMISSION_REQUEST_CAMERA) {
			mPhotoHandler.onRequestPermissionsResult(requestCode, permissionStr,
					grantResults);
		}
	}
	
	@Override
	public void onBackPressed() {
		// In create mode Back does nothing at all. In edit mode unsaved changes are confirmed
		// first.
		if (!isCreateAccount) {
			checkDiscardDialog();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            LogTool.d(TAG, "Click home button.");
	            checkDiscardDialog();
	            break;
			default:
		}
		return true;
	}
	
	public void checkDiscardDialog() {
		
		// Uses the same change test as saveButtonClicked, so leaving and saving agree on what
		// counts as unsaved.
		if (m_udUser == null)
			m_udUser = new UserData();
		setData();

		if (m_udUser.m_dataChange == false && !bHasNewPhoto && !bNeedDeletePhoto) {
			this.finish();
		} else {
			// Skips the dialog when the screen is already closing, where showing it would have no
			// window to attach to.
			if(!isFinishing()){
				new AlertDialog.Builder(ModifyAccountActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
					.setTitle(getString(R.string.brand_account))
					.setMessage(getString(R.string.discard_your_change))	
					.setPositiveButton(getString(R.string.discard_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ModifyAccountActivity.this.finish();
						}
					})
					.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})	
					.setCancelable(false)
					.show().setCanceledOnTouchOutside(false);
			}
		}
	}
	

	/**
	 * After every edit of the four text fields, clears the previous validation message and re-runs
	 * the Save button check.
	 */
	private TextWatcher mModifyUITextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			m_tvError.setText("");
			checkModifyUISave();

		}
	};

	/**
	 * Holds the edited profile values next to a _Cloud copy taken when the profile was fetched.
	 * m_dataChange records whether any of the five compared fields differ.
	 */
	public static class UserData {
		public String m_szDisplayName;
		public String m_szPhoneNumber;
		public String m_szGender;
		public String m_szBirthday;
		public String m_szOldPassword;
		public String m_szNewPassword;
		public String m_szEmail;
		public String m_szAddress;

		public String m_szDisplayName_Cloud;
		public String m_szPhoneNumber_Cloud;
		public String m_szGender_Cloud;
		public String m_szBirthday_Cloud;
		public String m_szEmail_Cloud;
		public String m_szAddress_Cloud;
		public String m_szAccountID_Cloud;

		/**
		 * Boxed, and null until assignCloudData, the four-argument constructor or setProfile
		 * assigns it.
		 */
		public Boolean m_dataChange;

		public UserData() {

		}
		
		/**
		 * Normalizes the birthday by parsing and re-formatting it as yyyy-MM-dd, so "1990-1-5"
		 * becomes "1990-01-05". A parse failure is swallowed and leaves it null. Then it snapshots
		 * everything as the cloud state.
		 */
		public UserData(String szDisplayName, String szGender,
				String szBirthday, String szEmail, String szAddress, String szAccountID_Cloud ) {
			m_szDisplayName = szDisplayName;
			m_szGender = szGender;
			if (!TextUtils.isEmpty(szBirthday)) {
				SimpleDateFormat sdSrc = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdDst = new SimpleDateFormat("yyyy-MM-dd");
				Calendar DSTCalendar = Calendar.getInstance();
				try {
					DSTCalendar.setTime(sdSrc.parse(szBirthday));
					m_szBirthday = sdDst.format(DSTCalendar.getTime());
				} catch (Exception e) {

				}
			}
			m_szEmail = szEmail;
			m_szAddress = szAddress;

			assignCloudData(szAccountID_Cloud);
		}
		
		
		/**
		 * Copies the current values into the _Cloud fields and clears the change flag. It must run
		 * after the current values are set.
		 */
		public void assignCloudData (String szAccountID_Cloud){
			m_szDisplayName_Cloud = m_szDisplayName;
			m_szGender_Cloud = m_szGender;
			m_szBirthday_Cloud = m_szBirthday;
			m_szEmail_Cloud = m_szEmail;
			m_szAddress_Cloud = m_szAddress;
			m_szAccountID_Cloud = szAccountID_Cloud;
		
			m_dataChange = false;
		}
		
		
		/**
		 * Converts a birthday such as "19900105" into "1990/01/05". It does not fill the _Cloud
		 * fields.
		 */
		public UserData(String szDisplayName, String szPhoneNumber,
				String szGender, String szBirthday) {
			m_szDisplayName = szDisplayName;
			m_szPhoneNumber = szPhoneNumber;
			m_szGender = szGender;

			m_dataChange = false;

			if (!TextUtils.isEmpty(szBirthday)) {
				SimpleDateFormat sdSrc = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat sdDst = new SimpleDateFormat("yyyy/MM/dd");
				Calendar DSTCalendar = Calendar.getInstance();
				try {
					DSTCalendar.setTime(sdSrc.parse(szBirthday));
					m_szBirthday = sdDst.format(DSTCalendar.getTime());
				} catch (Exception e) {
				}
			}
		}

		public void setProfile(String szDisplayName, String szGender,
				String szBirthday, String szEmail, String szAddress) {
			m_szDisplayName = szDisplayName;
			// Slashes are stripped, so "1990/01/05" becomes "19900105". An empty birthday keeps
			// the previous value, so clearing the field alone is not a change.
			if (!TextUtils.isEmpty(szBirthday))
				m_szBirthday = szBirthday.replace("/", "");
			m_szGender = szGender;
			m_szEmail = szEmail;
			m_szAddress = szAddress;

			checkDataHasBeenChange();
		}

		/**
		 * Any differing field among name, gender, birthday, email and address counts as a change.
		 */
		public void checkDataHasBeenChange() {
			if (compareTwo(m_szDisplayName_Cloud, m_szDisplayName)
					&& compareTwo(m_szGender_Cloud, m_szGender)
					&& compareTwo(m_szBirthday_Cloud, m_szBirthday)
					&& compareTwo(m_szEmail_Cloud, m_szEmail)
					&& compareTwo(m_szAddress_Cloud, m_szAddress)) {
				m_dataChange = false;
				LogTool.d(TAG, "Data did not change");
			} else {
				m_dataChange = true;
				LogTool.d(TAG, "Data changed");
			}
		}

		/**
		 * Null-safe equality: two nulls match, but null and "" do not. For example, a null fetched
		 * email against an empty field counts as changed.
		 */
		public boolean compareTwo(String s1, String s2) {
			if (s1 == null) {
				return ((s2 == null) ? true : false);
			} else {
				if (s2 == null)
					return false;
				else
					return s1.equals(s2);
			}
		}

		/**
		 * Logs the profile, with the password fields shown only as whether they are null.
		 */
		public void printData() {
			LogTool.i(TAG, "[DisplayName] " + m_szDisplayName
					+ "\n[PhoneNumber] " + m_szPhoneNumber
					+ "\n[Gender] " + m_szGender + "\n[Birthday] "
					+ m_szBirthday + "\n[OldPassword] " + (m_szOldPassword == null)
					+ "\n[NewPassword] " + (m_szNewPassword == null)
					+ "\n[Email] " + m_szEmail + "\n[Address] " + m_szAddress
					+ "\n");
		}
	}
	
}
