/*
 * Starts a WeChat login from any activity through one shared instance. login builds a SendAuth
 * request for the snsapi_userinfo scope and sends it with an IWXAPI. That API is created and
 * registered with the app id the first time it is needed, then reused. The result comes back
 * through the WeChat SDK callback, not as a return value.
 */
package com.cylara.AccountProxy.wxapi;

import android.app.Activity;

import com.melrolia.C2DMProxy.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatControlUtils {

    private static WeChatControlUtils instance = new WeChatControlUtils();
    private IWXAPI iwaxaApi;

    public static WeChatControlUtils getInstance() {
        return instance;
    }

    public void login(Activity activity) {

        IWXAPI iwxapi = getiIWXAPI(activity);

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state is echoed back in the response. WXEntryActivity logs it but does not compare it.
        req.state = "wechat2chongba";
        iwxapi.sendReq(req);
    }

     /**
      * The cached API keeps the activity passed on the first call. Later calls ignore their
      * argument.
      */
     public IWXAPI getiIWXAPI(Activity activity) {
        if (iwaxaApi == null) {
            String appId =  activity.getResources().getString(R.string.wechat_app_id_nbc);
            iwaxaApi = WXAPIFactory.createWXAPI(activity, appId, false);
            iwaxaApi.registerApp(appId);
        }
        return iwaxaApi;
    }
}
