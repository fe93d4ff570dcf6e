package com.cylara.AccountProxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the account app's tests: waiting for the stand-ins, playing the WeChat app. */
public final class AccountTestSupport {
  private AccountTestSupport() {}

  /** Runs the main looper until cond holds (the network answers come from other threads). */
  public static void idleUntil(BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 60_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (cond.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static final String TYPE = "com.melrolia.C2DMProxy.account";

  /** The permissions the account screens ask for before they load anything. */
  public static void grantAccountPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_PHONE_STATE);
  }

  /** An account on the account server and on the device, with the token it was granted. */
  public static Account signedIn(String region, String local, String password) throws Exception {
    String token = serverAccount(region, local, password);
    Account account = new Account(region + "-" + local, TYPE);
    AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
    am.addAccountExplicitly(account, password, null);
    am.setAuthToken(account, TYPE, token);
    grantAccountPermissions();
    return account;
  }

  /** An account on the account server only; returns the token it grants. */
  public static String serverAccount(String region, String local, String password) throws Exception {
    stubserver.AccountServer.addAccount(region, local, password);
    return call("/api/v1/Auth/GrantToken", "Basic " + Base64.encodeToString(
        "account-stub-client:account-stub-client-secret".getBytes(), Base64.NO_WRAP),
        "{\"username\":\"+" + region + local + "\",\"password\":\"" + password + "\"}")
        .getString("access_token");
  }

  /** The signed-in account's token, as the app sends it. */
  public static String bearer(Account account) {
    return "Bearer " + AccountManager.get(RuntimeEnvironment.getApplication())
        .peekAuthToken(account, TYPE);
  }

  /** A POST to the account server, as another client of it would send it. */
  public static JSONObject call(String path, String authorization, String json) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081" + path).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Authorization", authorization);
    try (OutputStream out = c.getOutputStream()) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    return new JSONObject(new String((c.getResponseCode() < 400 ? c.getInputStream()
        : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
  }

  /**
   * FileProvider keeps the folders of the first context it saw in a static cache; each test has
   * its own data folder, so the cache is dropped before a test that shares photos through it.
   */
  public static void forgetFileProviderFolders() throws Exception {
    java.lang.reflect.Field cache =
        android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((java.util.Map<?, ?>) cache.get(null)).clear();
  }

  /**
   * What the WeChat app and the WeChat API give the app for user: access token, openid and
   * refresh token (the code exchange goes through the API host, as WXEntryActivity's does).
   */
  public static String[] weChatTokens(String user) throws Exception {
    String appId = RuntimeEnvironment.getApplication().getString(com.melrolia.C2DMProxy.R.string.wechat_app_id_nbc);
    String code = stubserver.WeChat.grant(appId, user);
    HttpURLConnection c = (HttpURLConnection) new URL("https://api.weixin.qq.com/sns/oauth2/access_token?appid="
        + appId + "&secret=s&code=" + code + "&grant_type=authorization_code").openConnection();
    JSONObject json = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    return new String[] {json.getString("access_token"), json.getString("openid"),
        json.getString("refresh_token")};
  }

  /** The SMS code the account server sent to phone ("86-13800138000"). */
  public static String smsCode(String phone) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081/stub/sms?phone=" + phone).openConnection();
    return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("code");
  }

  /** The WeChat app's answer to a SendAuth request: the intent it starts in this app. */
  public static Intent weChatAnswer(BaseResp resp) {
    Context context = RuntimeEnvironment.getApplication();
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = context.getPackageName();
    args.content = "weixin://sendresp";
    args.bundle = bundle;
    args.launchMode = 1;
    Intent[] sent = new Intent[1];
    MMessageActV2.send(new android.content.ContextWrapper(context) {
      @Override
      public void startActivity(Intent intent) {
        sent[0] = intent;
      }

      @Override
      public void startActivity(Intent intent, Bundle options) {
        sent[0] = intent;
      }

      @Override
      public Context getApplicationContext() {
        return this;
      }
    }, args);
    return sent[0];
  }
}
