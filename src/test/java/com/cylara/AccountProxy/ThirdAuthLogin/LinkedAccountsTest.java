package com.cylara.AccountProxy.ThirdAuthLogin;

import static com.cylara.AccountProxy.AccountTestSupport.idleUntil;
import static com.cylara.AccountProxy.AccountTestSupport.signedIn;
import static com.cylara.AccountProxy.AccountTestSupport.weChatAnswer;
import static com.cylara.AccountProxy.AccountTestSupport.weChatTokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylara.AccountProxy.wxapi.RefreshWeChatTokenActivity;
import com.cylara.AccountProxy.wxapi.WXEntryActivity;
import com.melrolia.C2DMProxy.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountServer;
import stubserver.WeChat;

/** Linking and unlinking WeChat from the settings' linked accounts, and refreshing its token. */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountsTest {

  @BeforeClass
  public static void startServers() throws Exception {
    AccountServer.start();
    WeChat.start();
  }

  @AfterClass
  public static void stopServer() {
    AccountServer.stop();
  }

  private static final int WECHAT = 0;
  private static final int QQ = 1;

  private static View row(LoginActivity3rd_setting_associate_accounts screen, int row) {
    ListView list = screen.findViewById(R.id.associate_accounts_list);
    return list.getAdapter().getView(row, null, list);
  }

  private static String rowText(LoginActivity3rd_setting_associate_accounts screen, int row) {
    return ((TextView) row(screen, row).findViewById(R.id.associate_account_item_subTitle))
        .getText().toString();
  }

  private static SharedPreferences snsPrefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("sns_login.prefs", 0);
  }

  @Test
  public void linkingAndUnlinkingWeChatChangeWhatTheServerHolds() throws Exception {
    signedIn("86", "13700000501", "secret12");
    ActivityController<LoginActivity3rd_setting_associate_accounts> controller =
        Robolectric.buildActivity(LoginActivity3rd_setting_associate_accounts.class).setup();
    LoginActivity3rd_setting_associate_accounts screen = controller.get();
    String notLinked = screen.getString(R.string.login_activity_3rd_setting_associate_accounts_status_not_associate);
    idleUntil(() -> notLinked.equals(rowText(screen, WECHAT)));

    // link: the row asks WeChat, WeChat answers the app, the screen binds when it is back
    row(screen, WECHAT).findViewById(R.id.associate_account_item_status_icon).performClick();
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    resp.code = WeChat.grant(screen.getString(R.string.wechat_app_id_nbc), "gina");
    WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(resp)).create().get();
    idleUntil(entry::isFinishing);
    controller.pause().resume();
    String openId = WeChat.openId(screen.getString(R.string.wechat_app_id_nbc), "gina");
    idleUntil(() -> openId.equals(rowText(screen, WECHAT)));
    assertEquals(Arrays.asList("wechat"), AccountServer.bindingsOf("+8613700000501"));

    // unlink, confirmed
    row(screen, WECHAT).findViewById(R.id.associate_account_item_status_icon).performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    idleUntil(() -> notLinked.equals(rowText(screen, WECHAT)));
    assertEquals(Collections.emptyList(), AccountServer.bindingsOf("+8613700000501"));
  }

  @Test
  public void linkingQqGoesThroughQqsSignIn() throws Exception {
    signedIn("86", "13700000503", "secret12");
    LoginActivity3rd_setting_associate_accounts screen =
        Robolectric.buildActivity(LoginActivity3rd_setting_associate_accounts.class).setup().get();
    String notLinked = screen.getString(R.string.login_activity_3rd_setting_associate_accounts_status_not_associate);
    idleUntil(() -> notLinked.equals(rowText(screen, QQ)));

    row(screen, QQ).findViewById(R.id.associate_account_item_status_icon).performClick();
    android.content.Intent toQq = shadowOf(screen).getNextStartedActivityForResult().intent;
    com.melrolia.C2DMProxy.c2dm.QQLoginActivity qq = Robolectric.buildActivity(
        com.melrolia.C2DMProxy.c2dm.QQLoginActivity.class, toQq).setup().get();
    qq.findViewById(android.R.id.button1).performClick();
    shadowOf(screen).receiveResult(toQq, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());

    String openId = shadowOf(qq).getResultIntent().getStringExtra("openId");
    idleUntil(() -> openId.equals(rowText(screen, QQ)));
    assertEquals(Arrays.asList("qq"), AccountServer.bindingsOf("+8613700000503"));
  }

  @Test
  public void aWeChatTokenIsRefreshedWithTheStoredRefreshToken() throws Exception {
    Account account = signedIn("86", "13700000502", "secret12");
    String[] weChat = weChatTokens("hank");
    AccountManager.get(RuntimeEnvironment.getApplication())
        .setUserData(account, "account_3rdparty_refresh_authtoken", weChat[2]);

    RefreshWeChatTokenActivity refresh =
        Robolectric.buildActivity(RefreshWeChatTokenActivity.class).setup().get();
    idleUntil(refresh::isFinishing);
    String token = snsPrefs().getString("sns_login_bundle_token", null);
    assertNotEquals(weChat[0], token);
    assertEquals(weChat[1], WeChat.openIdOfToken(token));

    // a refresh token WeChat does not know sends the user to WeChat again and keeps nothing
    snsPrefs().edit().clear().commit();
    AccountManager.get(RuntimeEnvironment.getApplication())
        .setUserData(account, "account_3rdparty_refresh_authtoken", "unknown");
    RefreshWeChatTokenActivity again =
        Robolectric.buildActivity(RefreshWeChatTokenActivity.class).setup().get();
    idleUntil(again::isFinishing);
    assertFalse(snsPrefs().getBoolean("sns_login", false));
  }
}
