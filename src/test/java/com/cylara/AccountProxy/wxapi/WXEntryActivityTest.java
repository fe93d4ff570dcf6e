package com.cylara.AccountProxy.wxapi;

import static com.cylara.AccountProxy.AccountTestSupport.idleUntil;
import static com.cylara.AccountProxy.AccountTestSupport.weChatAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.C2DMProxy.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.WeChat;

/** WeChat's answer to a sign-in request, through WXEntryActivity and the WeChat API host. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

  @BeforeClass
  public static void startHost() throws Exception {
    WeChat.start();
  }

  private static SendAuth.Resp resp(int errCode, String code) {
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = errCode;
    resp.code = code;
    resp.state = "wechat2chongba";
    return resp;
  }

  private static SharedPreferences snsPrefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("sns_login.prefs", 0);
  }

  @Test
  public void grantedCodeIsTradedForTokensKeptForTheSignIn() {
    Context context = RuntimeEnvironment.getApplication();
    String appId = context.getString(R.string.wechat_app_id_nbc);
    String code = WeChat.grant(appId, "alice");

    WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class,
        weChatAnswer(resp(BaseResp.ErrCode.ERR_OK, code))).create().get();
    idleUntil(activity::isFinishing);

    SharedPreferences prefs = snsPrefs();
    assertTrue(prefs.getBoolean("sns_login", false));
    assertEquals("WeChat", prefs.getString("sns_login_bundle_account_type", null));
    assertEquals(WeChat.openId(appId, "alice"), prefs.getString("sns_login_bundle_token_open_id", null));
    assertEquals(WeChat.openId(appId, "alice"),
        WeChat.openIdOfToken(prefs.getString("sns_login_bundle_token", null)));
  }

  @Test
  public void refusedGrantOrSpentCodeKeepsNothing() {
    WXEntryActivity refused = Robolectric.buildActivity(WXEntryActivity.class,
        weChatAnswer(resp(BaseResp.ErrCode.ERR_AUTH_DENIED, null))).create().get();
    assertTrue(refused.isFinishing());

    Context context = RuntimeEnvironment.getApplication();
    String code = WeChat.grant(context.getString(R.string.wechat_app_id_nbc), "bob");
    WXEntryActivity first = Robolectric.buildActivity(WXEntryActivity.class,
        weChatAnswer(resp(BaseResp.ErrCode.ERR_OK, code))).create().get();
    idleUntil(first::isFinishing);
    snsPrefs().edit().clear().commit();
    WXEntryActivity spent = Robolectric.buildActivity(WXEntryActivity.class,
        weChatAnswer(resp(BaseResp.ErrCode.ERR_OK, code))).create().get();
    idleUntil(spent::isFinishing);
    assertFalse(snsPrefs().getBoolean("sns_login", false));
  }
}
