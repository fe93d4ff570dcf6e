package com.cylara.AccountProxy.ThirdAuthLogin;

import static com.cylara.AccountProxy.AccountTestSupport.bearer;
import static com.cylara.AccountProxy.AccountTestSupport.call;
import static com.cylara.AccountProxy.AccountTestSupport.grantAccountPermissions;
import static com.cylara.AccountProxy.AccountTestSupport.idleUntil;
import static com.cylara.AccountProxy.AccountTestSupport.signedIn;
import static com.cylara.AccountProxy.AccountTestSupport.smsCode;
import static com.cylara.AccountProxy.AccountTestSupport.weChatTokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.AccountServer;
import stubserver.WeChat;

/**
 * WeChat sign-in after WeChat has answered: the grant (step 1), and for a WeChat account the
 * server knows no binding for, the phone number, SMS code and bind or activate steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

  @BeforeClass
  public static void startServers() throws Exception {
    AccountServer.start();
    WeChat.start();
  }

  @AfterClass
  public static void stopServer() {
    AccountServer.stop();
  }

  private static Intent signIn(String[] weChat) {
    return new Intent("com.cylara.account.intent.ThirdAuthLogin.LoginActivity3rd_step1_GrantToken")
        .putExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN", weChat[0])
        .putExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE", "WeChat")
        .putExtra("INTENT_DATA_EXTRA_3RD_OPENID", weChat[1])
        .putExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN", weChat[2])
        .putExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL", "WeChat");
  }

  /** The next step the screen started for a result, run in its turn. */
  private static <T extends Activity> T next(Activity from, Class<T> step) {
    idleUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
    Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
    assertEquals(step.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(step, intent).setup().get();
  }

  /** Hands a finished step's result back to the screen that started it. */
  private static void handBack(Activity step, Activity to) {
    idleUntil(step::isFinishing);
    ShadowActivity shadow = shadowOf(step);
    Intent started = new Intent().setClassName(to, step.getClass().getName());
    shadowOf(to).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
  }

  /** Step 1 to step 3 for a WeChat account without a binding; returns step 3 with its SMS sent. */
  private static Activity[] throughPhoneNumber(String[] weChat, String phone) {
    LoginActivity3rd_step1_GrantToken step1 =
        Robolectric.buildActivity(LoginActivity3rd_step1_GrantToken.class, signIn(weChat)).setup().get();
    LoginActivity3rd_step2_InputPhoneNumberForSendingSms step2 =
        next(step1, LoginActivity3rd_step2_InputPhoneNumberForSendingSms.class);
    // an e-mail address gets no SMS code: step 2 says so and stays
    EditText number = step2.findViewById(R.id.activity_login_3rd_verify_phone_number_et_account);
    number.setText("someone@example.com");
    step2.findViewById(R.id.activity_login_3rd_verify_phone_number_btn_confirm).performClick();
    assertNull(shadowOf(step2).peekNextStartedActivityForResult());
    assertEquals(step2.getString(R.string.input_error_account_unknown),
        ((TextView) step2.findViewById(R.id.error_msg)).getText().toString());
    number.setText("+" + phone.replace("-", " "));
    step2.findViewById(R.id.activity_login_3rd_verify_phone_number_btn_confirm).performClick();
    LoginActivity3rd_step3_VerifyPhoneNumberBySmsAccessCode step3 =
        next(step2, LoginActivity3rd_step3_VerifyPhoneNumberBySmsAccessCode.class);
    idleUntil(() -> !step3.findViewById(R.id.activity_login_3rd_verify_phone_access_code_btn_getcode).isShown());
    return new Activity[] {step1, step2, step3};
  }

  private static void enterCode(Activity step3, String code) {
    ((EditText) step3.findViewById(R.id.activity_login_3rd_verify_phone_access_code_et_input)).setText(code);
    step3.findViewById(R.id.activity_login_3rd_verify_phone_access_code_btn_ok).performClick();
  }

  /** The results go back down the chain; step 1 ends with the cloud account's data. */
  private static Intent finishChain(Activity step4, Activity[] steps) {
    handBack(step4, steps[2]);
    handBack(steps[2], steps[1]);
    handBack(steps[1], steps[0]);
    idleUntil(steps[0]::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(steps[0]).getResultCode());
    return shadowOf(steps[0]).getResultIntent();
  }

  @Test
  public void aKnownWeChatBindingSignsIn() throws Exception {
    Account account = signedIn("86", "13700000401", "secret12");
    String[] weChat = weChatTokens("dave");
    call("/api/v1/3rdAuth/BindAccount", bearer(account), "{\"service_type\":\"WeChat\",\"user_id\":\""
        + weChat[1] + "\",\"access_token\":\"" + weChat[0] + "\"}");

    LoginActivity3rd_step1_GrantToken step1 =
        Robolectric.buildActivity(LoginActivity3rd_step1_GrantToken.class, signIn(weChat)).setup().get();
    idleUntil(step1::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(step1).getResultCode());
    Intent result = shadowOf(step1).getResultIntent();
    assertEquals("86-13700000401", result.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID"));
    assertEquals("+8613700000401", call("/api/v1/User/GetDetailProfile", "Bearer "
        + result.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN"), "{}").getString("account"));
  }

  @Test
  public void aNewWeChatAccountIsBoundToTheAccountOfItsPhoneAfterTheRightCode() throws Exception {
    AccountServer.addAccount("86", "13700000402", "secret12");
    grantAccountPermissions();
    Activity[] steps = throughPhoneNumber(weChatTokens("erin"), "86-13700000402");

    enterCode(steps[2], "000000".equals(smsCode("86-13700000402")) ? "111111" : "000000");
    TextView error = steps[2].findViewById(R.id.activity_login_3rd_verify_phone_access_code_tv_error);
    String wrongCode = steps[2].getString(R.string.network_option_error_smsverifyfail);
    idleUntil(() -> wrongCode.contentEquals(error.getText()));

    enterCode(steps[2], smsCode("86-13700000402"));
    LoginActivity3rd_step4_BindAndGrantAccount bind = next(steps[2], LoginActivity3rd_step4_BindAndGrantAccount.class);
    ((EditText) bind.findViewById(R.id.activity_login_3rd_bind_phone_enter_psw_et_new)).setText("secret12");
    bind.findViewById(R.id.activity_login_3rd_bind_phone_enter_psw_btn_ok).performClick();

    assertEquals("86-13700000402",
        finishChain(bind, steps).getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID"));
    assertEquals(Arrays.asList("wechat"), AccountServer.bindingsOf("+8613700000402"));
  }

  @Test
  public void aNewWeChatAccountWithANewPhoneActivatesANewAccount() throws Exception {
    grantAccountPermissions();
    Activity[] steps = throughPhoneNumber(weChatTokens("frank"), "86-13700000403");
    enterCode(steps[2], smsCode("86-13700000403"));
    LoginActivity3rd_step4_ActivateAndGrantAccount activate =
        next(steps[2], LoginActivity3rd_step4_ActivateAndGrantAccount.class);
    ((EditText) activate.findViewById(R.id.activity_login_3rd_activate_phone_et_new)).setText("newpass12");
    ((EditText) activate.findViewById(R.id.activity_login_3rd_activate_phone_et_confirm)).setText("newpass12");
    activate.findViewById(R.id.activity_login_3rd_activate_phone_btn_ok).performClick();

    finishChain(activate, steps);
    assertEquals(Arrays.asList("wechat"), AccountServer.bindingsOf("+8613700000403"));
  }

  @Test
  public void aWeChatTokenTheApiNeverIssuedIsRefused() {
    LoginActivity3rd_step1_GrantToken step1 = Robolectric.buildActivity(
        LoginActivity3rd_step1_GrantToken.class,
        signIn(new String[] {"forged", "o-nobody", "forged-refresh"})).setup().get();
    idleUntil(step1::isFinishing);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(step1).getResultCode());
    assertTrue(shadowOf(step1).getResultIntent().hasExtra("INTENT_DATA_EXTRA_FAIL_STRING"));
  }
}
