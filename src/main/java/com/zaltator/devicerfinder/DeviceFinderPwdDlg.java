/*
 * Shows a password prompt for a fixed account as an overlay window, so it can open from a
 * non-activity context, and checks the password against a token endpoint. The login button calls
 * verifyAccount, which shows a progress dialog and sends the request from a background thread; its
 * callbacks post message 1000 or 1001 to handler, whose thread does the UI work and calls the
 * listener. On success the dialog closes; on failure it stays open with an error so the user can
 * retry. handler binds to the constructing thread's Looper, so the dialog must be built on a
 * thread that has one.
 */
package com.zaltator.devicerfinder;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceFinderPwdDlg extends AlertDialog {
    private static final String TAG = DeviceFinderPwdDlg.class.getSimpleName();

    private TextInputLayout passwordLayout;
    private EditText passwordInput;
    private Button loginButton;
    private TextView loginMsg;
    private ProgressDialog progressDialog = null;
    private Context context;
    private String account = null;
    private DeviceFinderPswDlgListener listener;
    private int requestCode;

    public DeviceFinderPwdDlg(Context context, String account,
                              DeviceFinderPswDlgListener listener, int requestCode) {
        super(context, R.style.AppTheme_Dialog);
        LogTool.d(TAG, "DeviceFinderPwdDlg constructor");
        
        this.context = context;
        this.account = account;
        this.listener = listener;
        this.requestCode = requestCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogTool.d(TAG, "onCreate, account=" + account);

        // Overlay type on API 26 and later, system-error type before, lets the window appear
        // without an activity token; showProgress repeats the same rule.
        this.getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        // Clearing these flags lets the password field take focus and raise the soft keyboard.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.dlg_devicefinder_password);

        loginMsg = (TextView)findViewById(R.id.login_msg);
        passwordInput = (EditText)findViewById(R.id.password);
        loginButton = (Button)findViewById(R.id.login);
        passwordLayout = (TextInputLayout)findViewById(R.id.layout_password);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = passwordInput.getText().toString();
                verifyAccount(account, pwd);
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable e) {
                // Login is enabled only while the field holds text, and any earlier error is
                // cleared as soon as the user edits.
                loginButton.setEnabled(passwordInput.length() > 0);
                passwordLayout.setErrorEnabled(false);
            }
        }
        );
    }

    @Override
    public void dismiss(){
        // Also removes the progress dialog, since the success path dismisses without calling
        // hideProgress first.
        super.dismiss();
        hideProgress();
    }

    // Touches are not handled, so touching outside does not cancel the dialog
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return false;
    }

    /**
     * Message 1000 carries the response body in obj and 1001 the error description; both are
     * handled on the thread that built the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogTool.d(TAG, "handleMessage msg=" + msg.what);
            switch (msg.what) {
                case 1000:
                    dismiss();
                    if (listener != null)
                        listener.onSuccess(requestCode, (String)msg.obj);
                    break;
                case 1001:
                    hideProgress();
                    // Cleared before the error is set: the text watcher this triggers disables the
                    // button and the error flag, so the opposite order would hide the new error.
                    passwordInput.setText("");
                    try {
                        passwordLayout.setErrorEnabled(true);
                        passwordLayout.setError(context.getResources().getString(R.string.network_option_error_accountverifyfail));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (listener != null)
                        listener.onFail(requestCode, (String)msg.obj);
                    break;
            }
        }
    };

    // Verify account/password with server
    public synchronized void verifyAccount(String str_account, String str_passwd)
    {
        // An empty password string still goes to the server; only a null one is rejected here,
        // without progress or a listener call.
        if (str_account == null || str_account.equals("") || str_passwd==null) {
            LogTool.e(TAG, "VerifyAccount: Parameter is not correct");
            return;
        }
        LogTool.d(TAG, "VerifyAccount: strUser: " + str_account);

        (new Thread(new Runnable() {
            @Override
            public void run() {

                String formatTypeString = context.getResources().getString(R.string.account_type_id);
                AccountFormat Account = new AccountFormat(str_account);
                String formatText = Account.getAccount();
                int formatType = Account.getType();
                LogTool.i(TAG, "VerifyAccount: formatType=" + formatType + " formatAccount=" + formatText);

                Map<String, String> params = new HashMap<String, String>();
                // The username is sent in the format from AccountFormat.changeNewAPINumberFormat,
                // not as typed.
                params.put("username", AccountFormat.changeNewAPINumberFormat(str_account));
                params.put("password", str_passwd);
                params.put("scope", "public_profile,picture,email,phone,password,question,address");

                AccountVolley volley = AccountVolley.getInstance(getContext());
                volley.requestWebService(API_Type.GRANT_TOKEN, "application/json; charset=utf-8", WebServiceUtils.getAuthorization(context),
                        params, null,
                        new Response.Listener<String>() {
                            // response callback
                            @Override
                            public void onResponse(String response) {
                                if (response==null)
                                {
                                    LogTool.d(TAG, "response is null"); 
                                    return;
                                }
                                // handler dismisses the dialog and passes this response string to
                                // onSuccess.
                                Message msg = handler.obtainMessage(1000);
                                msg.obj = response;
                                handler.sendMessage(msg);
                            }
                        },
                        new Response.ErrorListener() {
                            // error callback
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Message msg = handler.obtainMessage(1001);
                                FihVolleyError fihError = new FihVolleyError(error,context);
                                LogTool.d(TAG, "Status code = "+ fihError.getStatusCode() +
                                        ",Error = "+fihError.getError() + ", Description = "+fihError.getError_description());
                                // Only the error description reaches the listener; the status code
                                // and error name are just logged.
                                msg.obj = fihError.getError_description();
                                handler.sendMessage(msg);
                            }
                        },TAG
                );
            }
        })).start();

        // Shown on the caller's thread right after the request thread starts, replacing any
        // progress dialog left from an earlier attempt.
        showProgress();
    }

    void showProgress(){
        // Dismisses any existing progress dialog first so repeated attempts do not stack them.
        hideProgress();
        try {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(context.getString(R.string.dialog_message_processing));
            progressDialog.getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Nulling the field makes a second call a no-op, so dismiss and the failure path can both call
     * it.
     */
    void hideProgress(){
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }        
    }
}
