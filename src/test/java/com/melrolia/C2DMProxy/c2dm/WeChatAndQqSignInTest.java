package com.melrolia.C2DMProxy.c2dm;

import static com.cylara.AccountProxy.AccountTestSupport.call;
import static com.cylara.AccountProxy.AccountTestSupport.serverAccount;
import static com.cylara.AccountProxy.AccountTestSupport.weChatAnswer;
import static com.cylara.AccountProxy.AccountTestSupport.weChatTokens;
import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.cylara.AccountProxy.wxapi.WXEntryActivity;
import com.melrolia.C2DMProxy.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountServer;
import stubserver.WeChat;

/** Signing in with WeChat or QQ from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class WeChatAndQqSignInTest {

  @BeforeClass
  public static void startServers() throws Exception {
    AccountServer.start();
    WeChat.start();
  }

  @AfterClass
  public static void stopServer() {
    AccountServer.stop();
  }

  @Test
  public void aWeChatAccountBoundToAnAccountSignsIn() throws Exception {
    String token = serverAccount("86", "13700000601", "secret12");
    String[] bound = weChatTokens("ivy");
    call("/api/v1/3rdAuth/BindAccount", "Bearer " + token, "{\"service_type\":\"WeChat\",\"user_id\":\""
        + bound[1] + "\",\"access_token\":\"" + bound[0] + "\"}");

    AccountHost host = new AccountHost();
    host.start(host.addAccount());
    Activity first = host.untilShown(R.id.wechat_sign_in_layout);
    AccountHost.click(first, R.id.wechat_sign_in_layout);

    // WeChat gets the sign-in request and takes the screen, the user allows, WeChat answers
    android.content.Intent toWeChat = org.robolectric.Shadows.shadowOf(first)
        .getNextStartedActivityForResult().intent;
    assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
    AccountHost.Screen signIn = host.stack.get(host.stack.size() - 1);
    signIn.controller.pause().stop();
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    resp.code = WeChat.grant(first.getString(R.string.wechat_app_id_nbc), "ivy");
    WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(resp)).create().get();
    host.until("WeChat's answer", entry::isFinishing);
    signIn.controller.restart().resume();

    host.until("the account", () -> AccountManager.get(host.app)
        .getAccountsByType(AddAccountActivity.getAccountType(host.app)).length == 1);
    Account account = AccountManager.get(host.app)
        .getAccountsByType(AddAccountActivity.getAccountType(host.app))[0];
    assertEquals("86-13700000601", account.name);
  }

  @Test
  public void aQqAccountWithoutBindingIsAskedForItsPhoneNumber() throws Exception {
    AccountHost host = new AccountHost();
    host.start(host.addAccount());
    Activity first = host.untilShown(R.id.qq_sign_in_layout);
    AccountHost.click(first, R.id.qq_sign_in_layout);

    host.until("QQ's sign-in", () -> host.top() instanceof QQLoginActivity);
    AccountHost.click(host.top(), android.R.id.button1);
    host.until("the phone number step", () -> host.top()
        instanceof com.cylara.AccountProxy.ThirdAuthLogin.LoginActivity3rd_step2_InputPhoneNumberForSendingSms);
    assertEquals("QQ", host.top().getIntent().getStringExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE"));
  }
}
