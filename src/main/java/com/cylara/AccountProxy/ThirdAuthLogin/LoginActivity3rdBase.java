/*
 * Runs the server calls for third-party login, binding and unbinding in a base activity that
 * concrete login screens extend. A caller passes a numeric command and an optional request object
 * to executeCommand, which shows a non-cancelable progress dialog and starts a CommandThread. That
 * thread picks the matching request method, which sends an AccountVolley request. Each Volley
 * callback hides the dialog and reports the same command number to the subclass through
 * handleVolleySuccess or handleVolleyError. The dialog field m_pdWaiting is shared by these steps
 * and is only read or changed inside runnables posted to the UI thread.
 */
package com.cylara.AccountProxy.ThirdAuthLogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.Report3rdActivateAndGrantToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.Report3rdBindAndGrantToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.Report3rdGrantTokenBySms;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.Report3rdToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusNoValue;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.AddAccountActivity;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must implement the two package-private abstract handlers, so a concrete subclass has
 * to live in this same package.
 */
public abstract class LoginActivity3rdBase extends BaseActivity {
    /**
     * Resolved at runtime from the concrete class, so log lines carry the subclass's simple name,
     * not this base class name.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * The one processing dialog that is currently shown, or null when none is; only touched on the
     * UI thread.
     */
    private ProgressDialog m_pdWaiting;

    /**
     * Inner (non-static) thread that turns a command number into one request method call, so the
     * request is built and queued off the UI thread.
     */
    public class CommandThread extends Thread {
        /**
         * The command number, also used as the apiID reported back to handleVolleySuccess and
         * handleVolleyError for that request.
         */
        private int m_iCommand;
        /**
         * Request payload; each command checks it against its own holder class before using it,
         * and the one-argument constructor leaves it null.
         */
        Object m_data;

        public CommandThread(int cmd, Object data) {
            m_iCommand = cmd;
            m_data = data;
        }

        public CommandThread(int cmd) {
            m_iCommand = cmd;
        }

        @Override
        public void run() {
            // Each case holds its own command number; the numbers here must match the ones
            // subclasses test in their success and error handlers.
            switch (m_iCommand) {
                // Profile fetch: with a VolleyRequestData_getDetailProfile payload it sends that
                // access token, otherwise it falls back to the stored authorization.
                case 402: {
                    LogTool.d(TAG, "GET_DETAIL_PROFILE: CommandThread id=" + m_iCommand + ", data=" + m_data);
                    // instanceof is already false for null, so the null check adds nothing beyond
                    // readability.
                    if (m_data != null && (m_data instanceof VolleyRequestData_getDetailProfile)) {
                        String accessToken = ((VolleyRequestData_getDetailProfile) m_data).m_accessToken;
                        LogTool.d(TAG, "GET_DETAIL_PROFILE: using access token");
                        getDetailProfile(accessToken);
                    } else {
                        getDetailProfile();
                    }
                    break;
                }

                // Commands 301 to 305 and 307 need a payload of one exact holder type; a missing
                // or wrong payload only logs an error and sends no request.
                case 301: {
                    if (m_data != null && (m_data instanceof VolleyRequestData_grantToken)) {
                        LogTool.d(TAG, "AUTH_3RD_GRANT_TOKEN: CommandThread id=" + m_iCommand + ", data=" + m_data);
                        thirdAuth_grantToken((VolleyRequestData_grantToken) m_data);
                    } else {
                        LogTool.e(TAG, "AUTH_3RD_GRANT_TOKEN parameter error: CommandThread id=" + m_iCommand + ", data=" + m_data);
                    }
                    break;
                }
                case 302: {
                    if (m_data != null && (m_data instanceof VolleyRequestData_grantAccountBySms)) {
                        LogTool.d(TAG, "AUTH_3RD_GRANT_ACCOUNT_BY_SMS: CommandThread id=" + m_iCommand + ", data=" + m_data);
                        thirdAuth_grantAccountBySms((VolleyRequestData_grantAccountBySms) m_data);
                    } else {
                        LogTool.e(TAG, "AUTH_3RD_GRANT_ACCOUNT_BY_SMS parameter error: CommandThread id=" + m_iCommand + ", data=" + m_data);
                    }
                    break;
                }
                case 303: {
                    if (m_data != null && (m_data instanceof VolleyRequestData_verifyAccessCode)) {
                        LogTool.d(TAG, "AUTH_3RD_VERIFY_ACCESS_CODE: CommandThread id=" + m_iCommand + ", data=" + m_data);
                        thirdAuth_verifyAccessCode((VolleyRequestData_verifyAccessCode) m_data);
                    } else {
                        LogTool.e(TAG, "AUTH_3RD_VERIFY_ACCESS_CODE parameter error: CommandThread id=" + m_iCommand + ", data=" + m_data);
                    }
                    break;
                }
                case 304: {
                    if (m_data != null && (m_data instanceof VolleyRequestData_BindAndGrantToken)) {
                        LogTool.d(TAG, "AUTH_3RD_BIND_AND_GRANT_TOKEN: CommandThread id=" + m_iCommand + ", data=" + m_data);
                        thirdAuth_bindAndGrantToken((VolleyRequestData_BindAndGrantToken) m_data);
                    } else {
                        LogTool.e(TAG, "AUTH_3RD_BIND_AND_GRANT_TOKEN parameter error: CommandThread id=" + m_iCommand + ", data=" + m_data);
                    }
                    break;
                }
                case 305: {
                    if (m_data != null && (m_data instanceof VolleyRequestData_ActivateAndGrantToken)) {
                        LogTool.d(TAG, "AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN: CommandThread id=" + m_iCommand + ", data=" + m_data);
                        thirdAuth_activateAndGrantToken((VolleyRequestData_ActivateAndGrantToken) m_data);
                    } else {
                        LogTool.e(TAG, "AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN parameter error: CommandThread id=" + m_iCommand + ", data=" + m_data);
                    }
                    break;
                }
                // Bind needs no payload because thirdAuth_bindAccount reads its values from the
                // shared preferences file.
                case 306: {
                    LogTool.d(TAG, "AUTH_3RD_BIND_ACCOUNT: CommandThread id=" + m_iCommand);
                    thirdAuth_bindAccount();
                    break;
                }
                case 307: {
                    if (m_data != null && (m_data instanceof VolleyRequestData_UnbindAccount)) {
                        LogTool.d(TAG, "AUTH_3RD_UNBIND_ACCOUNT: CommandThread id=" + m_iCommand + ", data=" + m_data);
                        thirdAuth_unbindAccount((VolleyRequestData_UnbindAccount) m_data);
                    } else {
                        LogTool.e(TAG, "AUTH_3RD_UNBIND_ACCOUNT parameter error: CommandThread id=" + m_iCommand + ", data=" + m_data);
                    }
                    break;
                }
                // Unknown command numbers are logged and no request is made.
                default: {
                    LogTool.e(TAG, "CommandThread not handle id=" + m_iCommand);
                }
            }
        }
    }

    /**
     * Holds only the most recently started thread; a new executeCommand replaces the reference
     * without waiting for the previous thread.
     */
    private CommandThread m_thdCommand;

    /**
     * Set in onCreate, so every request method that uses it needs onCreate to have run first.
     */
    public AccountVolley mVolley;
    public final static int DIALOG_LOADING = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context so the client does not keep this activity alive.
        mVolley = AccountVolley.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogTool.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogTool.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogTool.d(TAG, "onDestroy");
    }

    /**
     * Posts the progress dialog to the UI thread, then starts the worker; the dialog is normally
     * hidden by the request callback, not here.
     */
    public void executeCommand(int iCommand, Object data) {
        LogTool.i(TAG, "executeCommand: iCommand= " + iCommand + ", data=" + data);
        waitingFIHAccountCreate();
        m_thdCommand = new CommandThread(iCommand, data);
        m_thdCommand.start();
    }

    /**
     * Same as the two-argument form but with a null payload, which suits commands 306 and 402
     * only; other commands then just log a parameter error.
     */
    public void executeCommand(int iCommand) {
        LogTool.i(TAG, "executeCommand: iCommand= " + iCommand);
        waitingFIHAccountCreate();
        m_thdCommand = new CommandThread(iCommand);
        m_thdCommand.start();
    }

    /**
     * Fetches the profile with the authorization string that WebServiceUtils builds for
     * GET_DETAIL_PROFILE; the body is null.
     */
    public void getDetailProfile() {
        mVolley.requestWebService(API_Type.GET_DETAIL_PROFILE, "application/json; charset=utf-8",
                WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.GET_DETAIL_PROFILE), null, ReportStatusGetDetailProfile.class,
                new Response.Listener<ReportStatusGetDetailProfile>() {
                    @Override
                    public void onResponse(ReportStatusGetDetailProfile response) {
                        LogTool.d(TAG, "getDetailProfile: response=" + response.toString());
                        // Unlike the thirdAuth_ methods, both profile callbacks report to the
                        // subclass first and hide the dialog afterwards.
                        handleVolleySuccess(402, response);
                        dismissWaitingFIHAccountCreate();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleVolleyError(402, error);
                        dismissWaitingFIHAccountCreate();
                    }
                }, TAG);
    }

    /**
     * Same profile request, but the Authorization value is "Bearer " plus the given token, for
     * example "Bearer abc" for token "abc".
     */
    public void getDetailProfile(String accessToken) {
        mVolley.requestWebService(API_Type.GET_DETAIL_PROFILE, "application/json; charset=utf-8",
                "Bearer " + accessToken, null, ReportStatusGetDetailProfile.class,
                new Response.Listener<ReportStatusGetDetailProfile>() {
                    @Override
                    public void onResponse(ReportStatusGetDetailProfile response) {
                        LogTool.d(TAG, "getDetailProfile: response=" + response.toString());
                        handleVolleySuccess(402, response);
                        dismissWaitingFIHAccountCreate();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleVolleyError(402, error);
                        dismissWaitingFIHAccountCreate();
                    }
                }, TAG);
    }

    /**
     * Called from the Volley success listener with the command number and the parsed report
     * object; the subclass casts the response by apiID.
     */
    abstract void handleVolleySuccess(int apiID,  Object response);
    /**
     * Called from the Volley error listener with the command number; the subclass decides what the
     * failure means for its screen.
     */
    abstract void handleVolleyError(int apiID, VolleyError error);

    /**
     * Payload for command 402; its constructor is package-private and, being an inner class, it
     * needs an enclosing activity instance to create.
     */
    public class VolleyRequestData_getDetailProfile {
        private String m_accessToken;
        VolleyRequestData_getDetailProfile(String accessToken) {
            m_accessToken = accessToken;
        }
    }

    /**
     * Payload for command 301; note the constructor takes the token first, then login type, open
     * ID and refresh token.
     */
    public class VolleyRequestData_grantToken {
        private String m_loginType;
        private String m_openID;
        private String m_token;
        private String m_refreshToken;

        VolleyRequestData_grantToken(String token, String loginType, String openID, String refreshToken) {
            m_loginType = loginType;
            m_openID = openID;
            m_token = token;
            m_refreshToken = refreshToken;
        }
    }

    /**
     * Payload for command 303; the task id is the one returned by an earlier step and is sent back
     * as access_task_id.
     */
    public class VolleyRequestData_verifyAccessCode {
        private String m_szCaptcha;
        private String m_taskId_from_verifyCodeBySms;

        VolleyRequestData_verifyAccessCode(String captcha, String task_id) {
            m_szCaptcha = captcha;
            m_taskId_from_verifyCodeBySms = task_id;
        }
    }

    /**
     * Payload for command 302; the three values become region_code, local_code and access_task_id.
     */
    public class VolleyRequestData_grantAccountBySms {
        private String m_regionCode;
        private String m_localCode;
        private String m_taskId_from_grantToken;

        VolleyRequestData_grantAccountBySms(String regionCode, String localCode, String task_id) {
            m_regionCode = regionCode;
            m_localCode = localCode;
            m_taskId_from_grantToken = task_id;
        }
    }

    /**
     * Payload for command 307; the source type is sent as service_type.
     */
    public class VolleyRequestData_UnbindAccount{
        private String m_sourceType;
        VolleyRequestData_UnbindAccount(String sourceType) {
            m_sourceType = sourceType;
        }
    }

    /**
     * Payload for command 304; the task id and password become access_task_id and password.
     */
    public class VolleyRequestData_BindAndGrantToken {
        private String m_szPassword;
        private String m_task_id;

        VolleyRequestData_BindAndGrantToken(String szPassword, String task_id) {
            m_szPassword = szPassword;
            m_task_id = task_id;
        }
    }

    /**
     * Payload for command 305; besides the body values it carries two strings that are sent as
     * request headers.
     */
    public class VolleyRequestData_ActivateAndGrantToken{
        private String m_szPassword;
        private String m_task_id;
        private String m_header_request_src;
        private String m_header_service_type;

        VolleyRequestData_ActivateAndGrantToken(String szPassword, String task_id, String header_request_src, String header_service_type) {
            m_szPassword = szPassword;
            m_task_id = task_id;
            m_header_request_src = header_request_src;
            m_header_service_type = header_service_type;
        }
    }

    /**
     * Logs out locally by removing the account, clearing the stored profile and finishing this
     * activity.
     */
    @Override
    public void handleLogoutClick() {

        AccountManager mgr = AccountManager.get(getApplicationContext());
        String fihAcctType = AddAccountActivity.getAccountType(getApplicationContext());
        // Only the first account of this type is removed; any further ones of the same type stay.
        Account[] acctArray = mgr.getAccountsByType(fihAcctType);
        if(acctArray.length == 0) {
            LogTool.w(TAG, "We can't get getServiceToken - ERROR_ACCOUNT_NOT_EXIST");
        } else {
            // Null callback and handler mean removal is started and this method does not wait for
            // its result.
            mgr.removeAccount(acctArray[0], null, null);
        }
        // Runs whether or not an account was found, so the profile data is cleared even when no
        // account exists.
        CommonUtils.clearUserProfileCotentprovider(getApplicationContext());
        // Passes false to the backup helper before the activity closes.
        CommonUtils.handleAutoBackup(getApplicationContext(), false);
        this.finish();
    }

    /**
     * Sends the third-party credentials saved in sns_login.prefs so the server links them to the
     * current account.
     */
    void thirdAuth_bindAccount() {
        SharedPreferences pref = getSharedPreferences("sns_login.prefs", Context.MODE_PRIVATE);
        // Missing keys default to empty strings, so the request is still sent with empty values if
        // nothing was saved.
        String accessToken = pref.getString("sns_login_bundle_token", "");
        String refreshToken = pref.getString("sns_login_bundle_refresh_token", "");
        String accountType = pref.getString("sns_login_bundle_account_type", "");
        String openID = pref.getString("sns_login_bundle_token_open_id", "");
        // The saved values are cleared before the request is sent, so they are used once; a later
        // bind call would find only empty defaults.
        pref.edit().clear().apply();

        LogTool.d(TAG, "PROCESS_SNS_LOGIN: accountType=" + accountType  + ", openID=" + openID);

        // Body keys: service_type takes the saved account type and user_id the saved open ID.
        Map<String, String> params = new HashMap<>();
        params.put("service_type", accountType);
        params.put("user_id", openID);
        params.put("access_token", accessToken);
        params.put("refresh_token", refreshToken);

        mVolley.requestWebService(API_Type.AUTH_3RD_BIND_ACCOUNT, "application/json; charset=utf-8",
                WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.AUTH_3RD_BIND_ACCOUNT), params, ReportStatusNoValue.class,
                new Response.Listener<ReportStatusNoValue>() {
                    @Override
                    public void onResponse(ReportStatusNoValue response) {
                        // All thirdAuth_ callbacks hide the dialog first and then report to the
                        // subclass.
                        dismissWaitingFIHAccountCreate();
                        handleVolleySuccess(306, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleyError(306, error);
                    }
                }, TAG);
    }

    /**
     * Clears the saved third-party login values up front, then asks the server to drop the link
     * for the given source type.
     */
    void thirdAuth_unbindAccount(VolleyRequestData_UnbindAccount data) {
        SharedPreferences pref = getSharedPreferences("sns_login.prefs", Context.MODE_PRIVATE);
        // Clearing happens before the request, so the local values are gone even if the unbind
        // request fails.
        pref.edit().clear().apply();

        Map<String, String> params = new HashMap<>();
        params.put("service_type", data.m_sourceType);

        mVolley.requestWebService(API_Type.AUTH_3RD_UNBIND_ACCOUNT, "application/json; charset=utf-8",
                WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.AUTH_3RD_UNBIND_ACCOUNT), params, ReportStatusNoValue.class,
                new Response.Listener<ReportStatusNoValue>() {
                    @Override
                    public void onResponse(ReportStatusNoValue response) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleySuccess(307, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleyError(307, error);
                    }
                }, TAG);
    }

    /**
     * Activates and grants a token in one request, using the overload that takes a Bundle of
     * headers instead of a content type and authorization pair.
     */
    void thirdAuth_activateAndGrantToken(VolleyRequestData_ActivateAndGrantToken data) {
        LogTool.d(TAG, "thirdAuth_activateAndGrantToken: m_header_request_src = " +
                data.m_header_request_src + ", m_header_service_type=" + data.m_header_service_type);
        // Gets the client through getInstance rather than the mVolley field used by most other
        // request methods.
        AccountVolley volley = AccountVolley.getInstance(getApplicationContext());

        Map<String, String> params = new HashMap<>();
        params.put("access_task_id", data.m_task_id);
        params.put("password", data.m_szPassword);
        LogTool.d(TAG, "task_id = " + data.m_task_id);

        Bundle bundle = new Bundle();
        bundle.putString("Content-Type", "application/json; charset=utf-8");
        // The Authorization value is built for API_Type.ACTIVATE_ACCOUNT, while the request itself
        // goes to AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN.
        bundle.putString("Authorization",
                WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.ACTIVATE_ACCOUNT));
        // The two custom headers come straight from the payload, so null values there are passed
        // on as they are.
        bundle.putString("X-Request-Src", data.m_header_request_src);
        bundle.putString("X-Request-ServiceType", data.m_header_service_type);

        volley.requestWebService(API_Type.AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN, bundle,
                params, Report3rdActivateAndGrantToken.class,
                new Response.Listener<Report3rdActivateAndGrantToken>() {
                    @Override
                    public void onResponse(Report3rdActivateAndGrantToken response) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleySuccess(305, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleyError(305, error);
                    }
                }, TAG);
    }

    /**
     * Binds with a password against an earlier task id and grants a token; the body is only
     * access_task_id and password.
     */
    void thirdAuth_bindAndGrantToken(VolleyRequestData_BindAndGrantToken data) {
        AccountVolley volley = AccountVolley.getInstance(getApplicationContext());

        Map<String, String> params = new HashMap<>();
        params.put("access_task_id", data.m_task_id);
        params.put("password", data.m_szPassword);
        LogTool.d(TAG, "task_id = " + data.m_task_id);

        volley.requestWebService(API_Type.AUTH_3RD_BIND_AND_GRANT_TOKEN, "application/json; charset=utf-8",
                WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.AUTH_3RD_BIND_AND_GRANT_TOKEN), params, Report3rdBindAndGrantToken.class,
                new Response.Listener<Report3rdBindAndGrantToken>() {
                    @Override
                    public void onResponse(Report3rdBindAndGrantToken response) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleySuccess(304, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleyError(304, error);
                    }
                }, TAG);
    }

    /**
     * Asks the server to go on with the third-party flow by SMS for the given phone number parts
     * and task id.
     */
    void thirdAuth_grantAccountBySms(VolleyRequestData_grantAccountBySms data) {
        Map<String, String> params = new HashMap<>();
        params.put("region_code", data.m_regionCode);
        params.put("local_code", data.m_localCode);
        params.put("access_task_id", data.m_taskId_from_grantToken);

        LogTool.d(TAG, "AUTH_3RD_GRANT_ACCOUNT_BY_SMS: regionCode=" + data.m_regionCode
                + ", localCode=" + data.m_localCode
                + ", access_task_id=" + data.m_taskId_from_grantToken);

        // The success response is parsed as Report3rdGrantTokenBySms and passed to the subclass as
        // command 302.
        mVolley.requestWebService(API_Type.AUTH_3RD_GRANT_ACCOUNT_BY_SMS, "application/json; charset=utf-8",
                WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.AUTH_3RD_GRANT_ACCOUNT_BY_SMS), params, Report3rdGrantTokenBySms.class,
                new Response.Listener<Report3rdGrantTokenBySms>() {
                    @Override
                    public void onResponse(Report3rdGrantTokenBySms response) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleySuccess(302, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleyError(302, error);
                    }
                }, TAG);
    }

    /**
     * Sends the code the user entered together with the task id; success has no payload beyond the
     * status report.
     */
    void thirdAuth_verifyAccessCode(VolleyRequestData_verifyAccessCode data) {
        Map<String, String> params = new HashMap<>();
        params.put("access_task_id", data.m_taskId_from_verifyCodeBySms);
        params.put("access_code", data.m_szCaptcha);

        mVolley.requestWebService(API_Type.AUTH_3RD_VERIFY_ACCESS_CODE, "application/json; charset=utf-8",
                WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.AUTH_3RD_VERIFY_ACCESS_CODE), params, ReportStatusNoValue.class,
                new Response.Listener<ReportStatusNoValue>() {
                    @Override
                    public void onResponse(ReportStatusNoValue response) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleySuccess(303, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleyError(303, error);
                    }
                }, TAG);
    }

    /**
     * Exchanges the third-party token, open ID and refresh token for a token from this service.
     */
    void thirdAuth_grantToken(VolleyRequestData_grantToken data) {
        Map<String, String> params = new HashMap<>();
        params.put("service_type", data.m_loginType);
        params.put("user_id", data.m_openID);
        params.put("access_token", data.m_token);
        params.put("refresh_token", data.m_refreshToken);
        // Fixed comma-separated list of seven scopes, sent unchanged with every grant request.
        String openIDScopes = "public_profile,picture,email,phone,password,question,address";
        params.put("scope", openIDScopes);

        // The parsed Report3rdToken goes to the subclass as command 301.
        mVolley.requestWebService(API_Type.AUTH_3RD_GRANT_TOKEN, "application/json; charset=utf-8",
                WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.AUTH_3RD_GRANT_TOKEN), params, Report3rdToken.class,
                new Response.Listener<Report3rdToken>() {
                    @Override
                    public void onResponse(Report3rdToken response) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleySuccess(301, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissWaitingFIHAccountCreate();
                        handleVolleyError(301, error);
                    }
                }, TAG);
    }

    /**
     * Hides a dialog by id on the UI thread, so it can be called from worker or callback threads.
     */
    @Override
    public void hideDialog(final int iDialog) {
        LogTool.d(TAG, "hideDialog");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips the dismiss once the activity is finishing, since its dialogs are
                    // being torn down anyway.
                    if (!LoginActivity3rdBase.this.isFinishing()) {
                        LoginActivity3rdBase.this.dismissDialog(iDialog);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    LogTool.e(TAG, "IllegalArgumentException = " + e.toString());
                }
            }
        });
    }

    /**
     * Shows the processing dialog, first dismissing any one already on screen so at most one
     * exists at a time.
     */
    public void waitingFIHAccountCreate() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Errors from dismissing the old dialog are ignored so that a new one is still
                    // created.
                    if (m_pdWaiting != null) {
                        m_pdWaiting.dismiss();
                        m_pdWaiting = null;
                    }
                } catch (Exception e) {}

                m_pdWaiting = new ProgressDialog(LoginActivity3rdBase.this);
                m_pdWaiting.setMessage(getString(R.string.dialog_message_processing));
                // Not cancelable, so the user cannot close it; only dismissWaitingFIHAccountCreate
                // or a later show call removes it.
                m_pdWaiting.setCancelable(false);
                m_pdWaiting.show();
            }
        });
    }

    /**
     * Hides the processing dialog if one is shown; calling it when none is shown does nothing, so
     * it can safely run twice.
     */
    public void dismissWaitingFIHAccountCreate() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the field after dismiss lets a later call skip the dismiss and lets
                    // waitingFIHAccountCreate see that nothing is shown.
                    if (m_pdWaiting != null) {
                        m_pdWaiting.dismiss();
                        m_pdWaiting = null;
                    }
                } catch (Exception e) {}
            }
        });
    }

}
