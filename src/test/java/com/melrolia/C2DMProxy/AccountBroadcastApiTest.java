package com.melrolia.C2DMProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.WebAPI.HttpAPI;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;
import com.melrolia.C2DMProxy.c2dm.AccountHost;
import com.melrolia.C2DMProxy.c2dm.AddAccountActivity;
import com.melrolia.C2DMProxy.c2dm.MelroliaAccountAuthenticatorActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AccountServer;

/**
 * The account app's broadcast API (ProxyReceiver -> ProxyService -> DeviceRegistrar -> account
 * server stand-in -> SENDER PendingIntent), the boot-time authenticator switch and the provider.
 * The test delivers the broadcasts and starts the service, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBroadcastApiTest {

    @BeforeClass public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass public static void stopServer() {
        AccountServer.stop();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends one action of the API and returns the answer delivered to its SENDER. */
    private Intent call(String action, String resultAction, String... extras) throws Exception {
        AtomicReference<Intent> answer = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                answer.set(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(resultAction));
        Intent intent = new Intent(action);
        intent.putExtra("SENDER", PendingIntent.getBroadcast(app, 0, new Intent(), 0));
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        new ProxyReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ProxyService.class, started).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 60_000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        app.unregisterReceiver(receiver);
        assertNotNull("no answer to " + action, answer.get());
        return answer.get();
    }

    private static String smsCode(String phone) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18081/stub/sms?phone=" + phone).openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return json.replaceAll(".*\"code\":\"(\\d+)\".*", "$1");
        }
    }

    @Test public void verifyAccountAnswersOkForTheRightPasswordAndTheServersErrorOtherwise() throws Exception {
        AccountServer.addAccount("86", "13800000001", "secret12");

        Intent ok = call(ProxyReceiver.ACTION_VERIFY_ACCOUNT, DeviceRegistrar.ACTION_VERIFICATION,
                "USER_ID", "86-13800000001", "USER_PASSWORD", "secret12");
        assertEquals("Ok", ok.getStringExtra("RESULT_CODE"));

        Intent wrong = call(ProxyReceiver.ACTION_VERIFY_ACCOUNT, DeviceRegistrar.ACTION_VERIFICATION,
                "USER_ID", "86-13800000001", "USER_PASSWORD", "wrong123");
        assertEquals("invalid_password", wrong.getStringExtra("RESULT_CODE"));
        assertEquals("Wrong account or password.", wrong.getStringExtra("ERROR_DESCRIPTION"));

        Intent unknown = call(ProxyReceiver.ACTION_VERIFY_ACCOUNT, DeviceRegistrar.ACTION_VERIFICATION,
                "USER_ID", "86-13900000009", "USER_PASSWORD", "secret12");
        assertEquals("account_not_found", unknown.getStringExtra("RESULT_CODE"));
    }

    @Test public void aNewNumberIsCheckedSentACodeAndActivatedOnlyWithThatCode() throws Exception {
        Intent noRegion = call(ProxyReceiver.ACTION_CHECK_ACCOUNT, DeviceRegistrar.ACTION_ACCOUNTCHECK,
                "USER_ID", "7700900123");
        assertEquals("Internal_ParameterError", noRegion.getStringExtra("RESULT_CODE"));

        String user = "44-7700900123";
        Intent check = call(ProxyReceiver.ACTION_CHECK_ACCOUNT, DeviceRegistrar.ACTION_ACCOUNTCHECK, "USER_ID", user);
        assertEquals("account_not_found", check.getStringExtra("RESULT_CODE"));
        assertFalse(check.getStringExtra(DeviceRegistrar.ACCESS_TASK_ID).isEmpty());

        Intent sent = call(ProxyReceiver.ACTION_SEND_VERIFICATION_SMS, DeviceRegistrar.ACTION_SENDVERIFICATIONSMS,
                "USER_ID", user);
        assertEquals("Ok", sent.getStringExtra("RESULT_CODE"));
        String code = smsCode(user);

        String wrongCode = code.equals("000000") ? "111111" : "000000";
        Intent refused = call(ProxyReceiver.ACTION_ACTIVATE_SMS, DeviceRegistrar.ACTION_ACTIVATESMS,
                "USER_ID", user, "USER_PASSWORD", "secret12", "ACTIVATION_CODE", wrongCode);
        assertEquals("invalid_access_code", refused.getStringExtra("RESULT_CODE"));

        Intent activated = call(ProxyReceiver.ACTION_ACTIVATE_SMS, DeviceRegistrar.ACTION_ACTIVATESMS,
                "USER_ID", user, "USER_PASSWORD", "secret12", "ACTIVATION_CODE", code);
        assertEquals("Ok", activated.getStringExtra("RESULT_CODE"));

        Intent signIn = call(ProxyReceiver.ACTION_VERIFY_ACCOUNT, DeviceRegistrar.ACTION_VERIFICATION,
                "USER_ID", user, "USER_PASSWORD", "secret12");
        assertEquals("Ok", signIn.getStringExtra("RESULT_CODE"));

        Intent again = call(ProxyReceiver.ACTION_CHECK_ACCOUNT, DeviceRegistrar.ACTION_ACCOUNTCHECK, "USER_ID", user);
        assertEquals("account_conflicated", again.getStringExtra("RESULT_CODE"));
    }

    @Test public void bootEnablesTheAuthenticatorTheResourcesChoose() {
        new ProxyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        PackageManager pm = app.getPackageManager();
        // config_SSO_enable: the customized authenticator, not the plain one
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, "com.melrolia.C2DMProxy.c2dm.AccountAuthenticatorService")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, "com.melrolia.C2DMProxy.c2dm.AccountAuthenticatorServiceCustomized")));
        assertTrue("boot is no job for the service", shadowOf(app).getNextStartedService() == null);
    }

    @Test public void theProviderKeepsTheProfileAndTheServerSite() {
        assertEquals("2000-01-01", CommonUtils.getUserProfileCotentprovider(app).getBirthday());
        assertEquals("http://127.0.0.1:18081", HttpAPI.GetCurrentWebAPIServerSite(app));

        ReportStatusGetDetailProfile profile = new ReportStatusGetDetailProfile();
        profile.setDisplay_name("Ann");
        profile.setPhones(Arrays.asList("86-13800000001"));
        profile.setHas_question(true);
        CommonUtils.updateUserProfileCotentprovider(app, profile);
        CommonUtils.updateUserLoginTimeCotentprovider(app, "2026/12/17  10:00");

        ReportStatusGetDetailProfile stored = CommonUtils.getUserProfileCotentprovider(app);
        assertEquals("Ann", stored.getDisplay_name());
        assertEquals(Arrays.asList("86-13800000001"), stored.getPhones());
        assertTrue(stored.isHas_question());
        assertEquals("2026/12/17  10:00", CommonUtils.getLoginTime(app));

        CommonUtils.clearUserProfileCotentprovider(app);
        assertEquals(null, CommonUtils.getUserProfileCotentprovider(app).getDisplay_name());
        assertEquals(null, CommonUtils.getLoginTime(app));
    }

    @Test public void getAuthTokenSignsInWithTheStoredPasswordAndDropsAnAccountItCannotSignIn() throws Exception {
        String type = AddAccountActivity.getAccountType(app);
        AccountManager am = AccountManager.get(app);
        AccountServer.addAccount("86", "13600000001", "secret12");
        Account known = new Account("86-13600000001", type);
        am.addAccountExplicitly(known, "secret12", null);

        Bundle token = new AccountHost().getAuthToken(known);
        assertEquals(known.name, token.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(token.getString(AccountManager.KEY_AUTHTOKEN).length() > 0);

        Account wrongPassword = new Account("86-13600000002", type);
        AccountServer.addAccount("86", "13600000002", "secret12");
        am.addAccountExplicitly(wrongPassword, "changed1", null);
        Bundle refused = new AccountHost().getAuthToken(wrongPassword);
        assertEquals(null, refused.getString(AccountManager.KEY_AUTHTOKEN));
        Intent signIn = refused.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MelroliaAccountAuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(known), Arrays.asList(am.getAccountsByType(type)));

        // a server out of reach is no refusal: the account stays for a later try
        AccountServer.stop();
        try {
            assertEquals(null, new AccountHost().getAuthToken(known).getString(AccountManager.KEY_AUTHTOKEN));
        } finally {
            AccountServer.start();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(known), Arrays.asList(am.getAccountsByType(type)));
    }
}
