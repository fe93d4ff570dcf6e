/*
 * Renews a stored WeChat login without asking the user to sign in again. On start it shows a
 * loading dialog and reads the refresh token kept as user data on the first account of this app's
 * account type. It then sends that token to WeChat's OAuth refresh endpoint on a background
 * thread. On success, the new access token, open id and refresh token are written to the
 * "sns_login.prefs" preferences and the activity finishes. If no account exists or the server
 * returns a nonzero error code, it starts a new WeChat login through WeChatControlUtils instead.
 */
package com.cylara.AccountProxy.wxapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.HttpConnectionBuilder;
import com.melrolia.C2DMProxy.c2dm.AddAccountActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RefreshWeChatTokenActivity extends AppCompatActivity {

    private String TAG = "RefreshWeChatTokenActivity";
    /**
     * Loading dialog shown from onCreate until the request ends. It is null when no dialog is
     * showing, so the show and dismiss helpers can be called in any order.
     */
    private ProgressDialog m_pdWaiting;
    private Account mAccount;
    private AccountManager mAccountManager;
    /**
     * Holds the stored refresh token at first. It is then replaced by the one the server returns,
     * and that is the value saved to preferences.
     */
    private String refreshToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown before the account lookup so progress is visible while the network call runs. Each
        // exit path below dismisses it.
        waitingFIHAccountCreate();

        mAccountManager = AccountManager.get(this);

        // The array is empty when no account of this type exists, and that case is handled by the
        // catch below.
        Account[] accounts = mAccountManager.getAccountsByType(AddAccountActivity.getAccountType(this));

        try {
            // An empty array makes this index throw, which the catch turns into a fresh login. If
            // several accounts exist, only the first is used.
            mAccount = accounts[0];
            refreshToken = mAccountManager.getUserData(mAccount, "account_3rdparty_refresh_authtoken");

            // Marks the old refresh token as invalid in AccountManager's token cache for this
            // account type before it is exchanged.
            mAccountManager.invalidateAuthToken(mAccount.type, refreshToken);
            // Returns at once. The worker thread started here dismisses the dialog and finishes
            // the activity.
            getAccessTokenByRefreshToken(refreshToken, getResources().getString(R.string.wechat_app_id_nbc));
        } catch (ArrayIndexOutOfBoundsException e) {
            LogTool.e(TAG, "onCreate: No account with account type=" + AddAccountActivity.getAccountType(this));
            //WeChat Login  again
            LogTool.d(TAG, "login WeChat again");
            // Starts WeChat authorization again. Its response is handled by WXEntryActivity, not
            // by this activity.
            WeChatControlUtils.getInstance().login(this);
            dismissWaitingFIHAccountCreate();
            finish();

        }
    }

    /**
     * Builds the refresh URL from the app id and token, then performs the request on a new thread
     * so the network call stays off the main thread. A 200 reply is parsed as JSON. A nonzero
     * errcode means the token is no longer accepted and triggers a new login; otherwise the reply
     * supplies refresh_token, access_token and openid.
     */
    public void getAccessTokenByRefreshToken(String refreshToken, String appId) {

        String apiUrl = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=" + appId + "&grant_type=refresh_token&refresh_token=" + refreshToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpConnectionBuilder hcb = new HttpConnectionBuilder(apiUrl);
                HttpURLConnection conn = null;
                try {
                    conn = hcb.connect(null);
                    LogTool.d(TAG, "getAccessTokenByRefreshToken start");
                    int retCode = conn.getResponseCode();
                    // Any status other than 200 only logs the code and finishes, with no save and
                    // no new login.
                    if (retCode == 200) {
                        InputStream is = conn.getInputStream();
                        String info = readStream(is);
                        JSONObject jo = new JSONObject(info);

                        String oauth_token = null;
                        String accessToken = null;
                        String openid = null;
                        // errcode and errmsg are read only if present. When they are absent,
                        // errorCode stays 0 and the success branch runs; any nonzero value takes
                        // the re-login branch.
                        int errorCode = 0;
                        String erroMSG = null;
                        if (jo.has("errcode")) {
                            // The cast expects the parser to have produced an Integer. Any other
                            // type throws ClassCastException, which lands in the catch below and
                            // just finishes the activity.
                            errorCode = (int) jo.get("errcode");
                        }
                        if (jo.has("errmsg")) {
                            erroMSG = (String) jo.get("errmsg");
                        }
                        LogTool.e(TAG, "errorCode=" + errorCode + ", erroMSG=" + erroMSG);
                        if (errorCode != 0) {
                            //WeChat  refresh token is invalid,login WeChat again
                            LogTool.d(TAG, "Refresh Token has expired, login WeChat again");
                            WeChatControlUtils.getInstance().login(RefreshWeChatTokenActivity.this);
                            dismissWaitingFIHAccountCreate();
                            finish();
                            return;
                        }
                        // jo.get throws if a key is missing, which also ends in the catch. So
                        // nothing is saved unless all three fields are present.
                        oauth_token = (String) jo.get("refresh_token");
                        // Keeps the refresh token the server just returned, so the value saved
                        // below is the newest one.
                        RefreshWeChatTokenActivity.this.refreshToken = oauth_token;
                        accessToken = (String) jo.get("access_token");
                        openid = (String) jo.get("openid");

                        LogTool.d(TAG, "getAccessTokenByRefreshToken  openid=" + openid);

                        // Mode 0 is MODE_PRIVATE. These keys match the ones WXEntryActivity writes
                        // after a first login, so both paths leave the same record.
                        SharedPreferences.Editor editor= getSharedPreferences("sns_login.prefs",0).edit();
                        editor.putBoolean("sns_login",true);
                        editor.putString("sns_login_bundle_token",accessToken);
                        editor.putString("sns_login_bundle_account_type","WeChat");
                        editor.putString("sns_login_bundle_token_open_id",openid);
                        editor.putString("sns_login_bundle_refresh_token",RefreshWeChatTokenActivity.this.refreshToken);
                        // apply writes to disk asynchronously, so the finish call that follows
                        // does not wait for storage.
                        editor.apply();
                        dismissWaitingFIHAccountCreate();
                        finish();
                    }
                    else {
                        LogTool.d(TAG, "getAccessTokenByRefreshToken  retCode:" + retCode);
                        dismissWaitingFIHAccountCreate();
                        finish();
                    }
                } catch (Exception e) {
                    LogTool.d(TAG, "getAccessTokenByRefreshToken  Exception:" + e.getMessage(), e);
                    dismissWaitingFIHAccountCreate();
                    finish();
                }

            }
            // Reads the body line by line and joins the lines without separators, which does not
            // affect JSON parsing. If an IOException occurs mid-read, it is printed and the text
            // read so far is returned, so a cut-off body then fails in the JSONObject constructor.
            public String readStream(InputStream is) {
                InputStreamReader isr;
                BufferedReader br = null;
                StringBuffer buffer = new StringBuffer();
                String line = "";
                try {
                    try {
                        isr = new InputStreamReader(is);
                        br = new BufferedReader(isr);
                        while ((line = br.readLine()) != null) {
                            buffer.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return buffer.toString();
            }
        }).start();

    }

    /**
     * Closes any dialog that is already open before creating a new one, so this field refers to at
     * most one loading dialog.
     */
    private void waitingFIHAccountCreate() {
        if (m_pdWaiting != null) {
            m_pdWaiting.dismiss();
            m_pdWaiting = null;
        }

        m_pdWaiting = new ProgressDialog(this);
        m_pdWaiting.setMessage(getString(R.string.dialog_message_loading));
        m_pdWaiting.show();
    }

    /**
     * Does nothing when no dialog is showing, so the several exit paths can each call it.
     */
    private void dismissWaitingFIHAccountCreate() {
        if (m_pdWaiting != null) {
            m_pdWaiting.dismiss();
            m_pdWaiting = null;
        }
    }

}
