/*
 * Receives callbacks from the WeChat SDK. handleIntent passes the starting intent, and any later
 * one, to onReq or onResp. A successful login response carries an authorization code, which is
 * exchanged on a background thread for access and refresh tokens using the app id and secret from
 * resources. The tokens and open id are saved under the same "sns_login.prefs" keys that
 * RefreshWeChatTokenActivity uses. Denied, cancelled or failed responses, share responses and
 * incoming requests just finish the activity.
 */
package com.cylara.AccountProxy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.HttpConnectionBuilder;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    /**
     * Compared with resp.getType() to tell a login result from a share result.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;
   private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private Button gotoBtn, regBtn, launchBtn, checkBtn;

    private String secret;
    private String appId;
    /**
     * Set on the worker thread from the token response, just before it is saved.
     */
    private String refreshToken;

     private IWXAPI api;
    /**
     * Created lazily by getiIWXAPI and kept for reuse. It is separate from api, which onCreate
     * builds without registering.
     */
    private IWXAPI iwaxaApi;
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        LogTool.d(TAG, "onCreate()");
         // Must exist before handleIntent, since the callbacks arrive through it. The false
         // argument turns off signature checking.
         api = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.wechat_app_id_nbc), false);



        // Passes the launching intent to onReq or onResp on this activity.
        api.handleIntent(getIntent(), this);
    }

    /**
     * Creates an IWXAPI and registers it with the app id on the first call only, then returns the
     * cached instance.
     */
    public IWXAPI getiIWXAPI(Activity activity) {
        if (iwaxaApi == null) {
            String appId =  activity.getResources().getString(R.string.wechat_app_id_nbc);
            iwaxaApi = WXAPIFactory.createWXAPI(activity, appId, false);
            iwaxaApi.registerApp(appId);
        }
        return iwaxaApi;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogTool.d(TAG, "onNewIntent() intent=" + intent);
        // Keeps getIntent in step with the latest delivery instead of the first intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        LogTool.d(TAG, "onReq()  req=" + req);
        // Every request type falls to default, so requests are never served and the activity
        // closes at once.
        switch (req.getType()) {
            default:
                finish();
                break;
        }

    }

    @Override
    public void onResp(BaseResp resp) {
        LogTool.d(TAG, "onResp()  resp=" + resp);


        // The outer switch is on the result code and the inner one on the response type. Only
        // ERR_OK with the login type goes on to a network call. An ERR_OK response of any other
        // type than login or share matches no case and does not finish here.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                LogTool.d(TAG, "resp.errCode= ErrCode.ERR_AUTH_DENIED");
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                LogTool.d(TAG, "resp.errCode= ErrCode.ERR_USER_CANCEL");
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                LogTool.d(TAG, "resp.errCode= ErrCode.ERR_OK");

                switch (resp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        //拿到了微信返回的code,立即再去请求access_token
                        SendAuth.Resp authResp = (SendAuth.Resp)resp;
                        String code;
                        LogTool.d(TAG, "resp.state=" + authResp.state);
                        // The code is exchanged right away in getAccessToken. The activity stays
                        // open until that thread calls finish.
                        code = authResp.code;
                        secret = getResources().getString(R.string.com_wechat_api_wechat_API_SECRET_nbc);;
                        appId = getResources().getString(R.string.wechat_app_id_nbc);;
                        LogTool.d(TAG, "RETURN_MSG_TYPE_LOGIN: appId=" + appId);
                        getAccessToken(code, appId, secret);

                        break;
                    case RETURN_MSG_TYPE_SHARE:
                        finish();
                        break;
                }
                break;
            default:
                LogTool.d(TAG, "resp.errCode=" + resp.errCode);
                finish();
                break;
        }
        
    }

    /**
     * Overridden only to add a log line. Every exit in this class, including those on the worker
     * thread, goes through it.
     */
    @Override
    public void finish() {
        super.finish();
        LogTool.d(TAG, "finish");
    }


       /**
        * Exchanges the authorization code for tokens at WeChat's OAuth access_token endpoint on a
        * new thread. A 200 reply with no nonzero errcode must contain refresh_token, access_token
        * and openid, and all three are saved. A nonzero errcode, another status or any exception
        * only logs and finishes, leaving the preferences unchanged.
        */
       public void getAccessToken(String code,String appid,String secret){

           final String apiUrl="https://api.weixin.qq.com/sns/oauth2/access_token?appid="+appid+"&secret="+secret+"&code="+code+"&grant_type=authorization_code";
           new Thread(new Runnable() {
               @Override
               public void run() {
                   HttpConnectionBuilder hcb = new HttpConnectionBuilder(apiUrl);
                   HttpURLConnection conn = null;
                   try {
                       conn = hcb.connect(null);
                       LogTool.d(TAG, "getAccessToken start");
                       int retCode = conn.getResponseCode();
                       if (retCode == 200) {
                           InputStream is = conn.getInputStream();
                           String info = readStream(is);
                           JSONObject jo = new JSONObject(info);

                           String oauth_token = null;
                           String accessToken = null;
                           String openid = null;
                           int errorCode = 0;
                           String erroMSG = "";
                           if (jo.has("errcode")) {
                               errorCode = (int) jo.get("errcode");
                           }
                           if (jo.has("errmsg")) {
                               erroMSG = (String) jo.get("errmsg");
                           }
                           LogTool.d(TAG, "errorCode=" + errorCode + ", erroMSG=" + erroMSG);
                           // Unlike the refresh path, an error here does not start a new login; it
                           // only finishes.
                           if (errorCode != 0) {
                               finish();
                               return;
                           }
                           // A missing key makes jo.get throw, which lands in the catch, so a
                           // partial reply saves nothing.
                           oauth_token = (String) jo.get("refresh_token");
                           refreshToken = oauth_token;
                           accessToken = (String) jo.get("access_token");
                           openid = (String) jo.get("openid");
                           LogTool.d(TAG, "getAccessToken  openid=" + openid);

                           // Same file and keys as the refresh path, so later code reads one
                           // record whichever path wrote it.
                           SharedPreferences.Editor editor= getSharedPreferences("sns_login.prefs",0).edit();
                           editor.putBoolean("sns_login",true);
                           editor.putString("sns_login_bundle_token",accessToken);
                           editor.putString("sns_login_bundle_account_type","WeChat");
                           editor.putString("sns_login_bundle_token_open_id",openid);
                           editor.putString("sns_login_bundle_refresh_token",refreshToken);
                           editor.apply();
                           finish();

                       }
                    else
                    {
                        LogTool.d(TAG, "getAccessToken  retCode:" + retCode);
                        finish();
                    }
                   } catch (Exception e) {
                       LogTool.d(TAG, "getAccessToken  Exception:" + e.getMessage(), e);
                       finish();
                   }

               }
               // Joins the response lines without separators. On an IOException it returns
               // whatever was read before the error, and the JSON parse then fails.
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
}
