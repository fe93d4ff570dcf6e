package com.melrolia.C2DMProxy;

import static com.cylara.AccountProxy.AccountTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cylara.AccountProxy.AccountAIDLService;
import com.cylara.AccountProxy.IAccount;
import com.cylara.AccountProxy.IAccountCB;
import com.melrolia.AccountProxy.IAccountProxy;
import com.melrolia.AccountProxy.IAccountProxyCB;
import com.melrolia.C2DMProxy.c2dm.AIDLService;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.sharpsync.calendar.syncadapter.CalendarSyncAdapterService;
import com.zaltator.android.sharpsync.service.SharpSyncService;
import com.zaltator.devicefinder.IDeviceFinder;
import com.zaltator.devicefinder.IDeviceFinderCallback;
import com.zaltator.devicerfinder.DeviceFinderAIDLService;
import com.zaltator.devicerfinder.DeviceFinderVerifyPWD;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.AccountServer;

/**
 * What other apps get from the account app: the IAccount exchange token the store asks for, the
 * device finder's password check, the sync adapters' hand-over to SharpSync, and the secret-code
 * test screen. The test binds the services and delivers the broadcasts, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesForOtherAppsTest {
    private static final String TYPE = "com.melrolia.C2DMProxy.account";

    @BeforeClass public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass public static void stopServer() {
        AccountServer.stop();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** An account on the server and on the device, with the token AccountManager would cache. */
    private Account signedIn(String region, String local, String password) throws Exception {
        AccountServer.addAccount(region, local, password);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081/api/v1/Auth/GrantToken").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                "account-stub-client:account-stub-client-secret".getBytes(), Base64.NO_WRAP));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"username\":\"+" + region + local + "\",\"password\":\"" + password + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String token = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("access_token");
        Account account = new Account(region + "-" + local, TYPE);
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(account, password, null);
        am.setAuthToken(account, TYPE, token);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        return account;
    }

    @Test public void theStoresCloudAccountManagerGetsAnExchangeTokenAndTheProfile() throws Exception {
        signedIn("86", "13700000001", "secret12");
        // the device image: the account app is a system app; Android binds the action to the service
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        Intent bind = new Intent("com.cylara.AccountProxy.action.ACCOUNT_AIDL").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AccountAIDLService.class),
                Robolectric.buildService(AccountAIDLService.class, bind).create().get().onBind(bind));

        AppStoreWrapper.getInstance().enablePrompt();
        CloudAccountManager store = CloudAccountManager.getInstance();
        store.init();
        await(() -> store.hasAccountInfo());
        assertTrue(store.isLoggedIn());
        assertTrue(store.getAccessToken().length() > 0);
        assertEquals("+8613700000001", store.getAccount());
    }

    @Test public void anExchangeTokenIsRefusedWithNoAccountOnTheDeviceOrForAClientTheServerDoesNotKnow() throws Exception {
        Intent find = new Intent("com.cust.settings.action.ACCOUNT");
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(find, PackageManager.GET_META_DATA);
        Bundle meta = services.get(0).serviceInfo.metaData;
        assertEquals(TYPE, meta.getString("com.cust.settings.account.type"));
        Intent bind = new Intent(meta.getString("com.cust.settings.account.aidl_action"));
        IAccount service = IAccount.Stub.asInterface(
                Robolectric.buildService(AccountAIDLService.class, bind).create().get().onBind(bind));
        assertEquals("The access token is not valid.",
                exchangeFailure(service, "account-stub-client:account-stub-client-secret"));

        signedIn("86", "13700000004", "secret12");
        assertTrue(service.checkIfAccountExist(app.getPackageName(), TYPE));
        String failure = exchangeFailure(service, "appstore:guess");
        assertTrue(failure, failure.contains("invalid_client"));
    }

    private String exchangeFailure(IAccount service, String client) throws Exception {
        AtomicReference<String> failure = new AtomicReference<>();
        String clientAuth = Base64.encodeToString(client.getBytes(), Base64.NO_WRAP);
        service.getExchangeToken(app.getPackageName(), clientAuth, "public_profile", new IAccountCB.Stub() {
            @Override public void onSuccess(String response) { failure.set("success " + response); }
            @Override public void onFail(String error) { failure.set(error); }
        });
        await(() -> failure.get() != null);
        return failure.get();
    }

    /** IAccountProxy as another app binds it; its callback keeps the last answer ("fail N" for a failure). */
    private static IAccountProxy iAccountProxy(AtomicReference<String> answer) throws Exception {
        Intent bind = new Intent("com.melrolia.AccountProxy.IAccountProxy");
        IAccountProxy proxy = IAccountProxy.Stub.asInterface(
                Robolectric.buildService(AIDLService.class, bind).create().get().onBind(bind));
        proxy.registerCallback(new IAccountProxyCB.Stub() {
            @Override public void onSuccess(String json) { answer.set(json); }
            @Override public void onFail(int error) { answer.set("fail " + error); }
        });
        return proxy;
    }

    interface ProxyCall { void run() throws Exception; }

    /** Makes the call and waits for the answer its callback gets. */
    private static String ask(AtomicReference<String> answer, ProxyCall call) throws Exception {
        answer.set(null);
        call.run();
        await(() -> answer.get() != null);
        return answer.get();
    }

    @Test public void iAccountProxyAnswersACertificationThroughItsCallback() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        IAccountProxy proxy = iAccountProxy(answer);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        proxy.getCertification();
        await(() -> answer.get() != null);
        assertEquals("no account yet", "fail 0", answer.get());

        signedIn("86", "13700000005", "secret12");
        answer.set(null);
        proxy.getCertification();
        await(() -> answer.get() != null);
        JSONObject certification = new JSONObject(answer.get());
        assertEquals("+8613700000005", certification.getString("Account"));
        assertTrue(certification.getString("UID").length() > 0);
        assertTrue(certification.getString("Fingerprint").length() > 0);
        assertTrue(certification.getString("ChallengeToken").length() > 0);
        assertEquals(1, certification.getInt("AccountType"));
    }

    @Test public void theLinkedVideoServiceHasItsRightsAndATokenThroughIAccountProxy() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        IAccountProxy proxy = iAccountProxy(answer);
        signedIn("86", "13700000007", "secret12");
        assertEquals("not linked yet", "fail 2", ask(answer, () -> proxy.listServiceRights("iQIYI")));

        // the video app's server links its user with the ticket of the certification it was handed
        JSONObject ticket = new JSONObject(ask(answer, proxy::getCertification));
        assertEquals("Ok", call("/api/AccountLink/Bind", "", "{\"ChallengeToken\":\"" + ticket.getString("ChallengeToken")
                + "\",\"Fingerprint\":\"" + ticket.getString("Fingerprint") + "\",\"OpenId\":\"qiyi-user-9\"}")
                .getString("Status"));
        JSONObject rights = new JSONObject(ask(answer, () -> proxy.listServiceRights("iQIYI")));
        assertFalse(rights.getBoolean("Occupied"));
        assertEquals("qiyi-user-9", rights.getJSONObject("Settings").getString("OpenId"));
        JSONObject token = new JSONObject(ask(answer, () -> proxy.getServiceToken("iQIYI")));
        assertTrue(token.getString("Token").length() > 0);
        assertEquals("phone", token.getString("Type"));
        assertEquals(1, token.getInt("AccountType"));
        assertEquals("a service not linked", "fail 2", ask(answer, () -> proxy.getServiceToken("Youku")));
    }

    @Test public void theDeviceFinderReportsTheRightPasswordAndTheCodesFailureForAWrongOne() throws Exception {
        AccountServer.addAccount("86", "13700000002", "secret12");
        IBinder binder = Robolectric.buildService(DeviceFinderAIDLService.class).create().get().onBind(new Intent());
        IDeviceFinder finder = IDeviceFinder.Stub.asInterface(binder);
        AtomicReference<String> result = new AtomicReference<>();
        finder.registerCallback(new IDeviceFinderCallback.Stub() {
            @Override public void onSuccess(int requestCode, String json) { result.set(requestCode + " ok " + json); }
            @Override public void onFail(int requestCode, String json) { result.set(requestCode + " fail " + json); }
        });
        // another app's binder thread: startSearch shows the dialog and loops until it is done
        Thread binderThread = new Thread(() -> {
            try {
                finder.startSearch(7, "86-13700000002");
                finder.startSearch(8, "86-13700000002"); // the same binder thread searches again
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        binderThread.start();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        dialog.post(() -> {
            ((EditText) dialog.findViewById(R.id.password)).setText("wrong123");
            ((Button) dialog.findViewById(R.id.login)).performClick();
        });
        await(() -> result.get() != null);
        assertEquals("7 fail Wrong account or password.", result.get());

        result.set(null);
        dialog.post(() -> {
            ((EditText) dialog.findViewById(R.id.password)).setText("secret12");
            ((Button) dialog.findViewById(R.id.login)).performClick();
        });
        await(() -> result.get() != null);
        assertTrue(result.get(), result.get().startsWith("7 ok {"));
        assertTrue(result.get(), result.get().contains("access_token"));

        // a new dialog for the second search, which the user dismisses with Back
        await(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView() != dialog
                && ShadowDialog.getLatestDialog().isShowing());
        View second = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        second.post(ShadowDialog.getLatestDialog()::cancel);
        binderThread.join(60_000);
        assertTrue("the binder thread's loops end", !binderThread.isAlive());
    }

    @Test public void theVerifyScreenAsksForThePasswordAndHandsTheAnswerOn() {
        Intent ask = new Intent("com.zaltator.account.intent.verifyPWD").putExtra("ACCOUNT_EXTRA", "86-13700000006");
        assertEquals(DeviceFinderVerifyPWD.class.getName(),
                app.getPackageManager().resolveActivity(ask, 0).activityInfo.name);
        Robolectric.buildActivity(DeviceFinderVerifyPWD.class, ask).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.password));

        Intent done = new Intent("com.zaltator.DeviceFinder.verify.done")
                .putExtra("RESULT_EXTRA", true).putExtra("RESPONSE_EXTRA", "{}").putExtra("REQUEST_EXTRA", 9);
        DeviceFinderVerifyPWD screen = Robolectric.buildActivity(DeviceFinderVerifyPWD.class, done).setup().get();
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals("com.zaltator.DeviceFinder.verify.Activity", handedOn.getAction());
        assertTrue(handedOn.getBooleanExtra("RESULT_EXTRA", false));
        assertEquals(9, handedOn.getIntExtra("REQUEST_EXTRA", 0));
        assertTrue(screen.isFinishing());
    }

    /** The device's calendar provider, which the sync thread acquires before onPerformSync. */
    public static class CalendarProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void aCalendarSyncReachesSharpSync() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Intent sharpSync = new Intent().setClassName("com.zaltator.android.sharpsync",
                "com.zaltator.android.sharpsync.service.SharpSyncService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sharpSync,
                sharpSync.getComponent(), Robolectric.buildService(SharpSyncService.class).create().get().onBind(sharpSync));
        Intent bind = new Intent("android.content.SyncAdapter");
        IBinder binder = Robolectric.buildService(CalendarSyncAdapterService.class, bind).create().get().onBind(bind);

        AtomicReference<SyncResult> finished = new AtomicReference<>();
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.set(result); }
        };
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager is the caller
        ISyncAdapter.Stub.asInterface(binder).startSync(syncContext, "com.android.calendar",
                new Account("86-13700000003", TYPE), new Bundle());
        ShadowBinder.reset();
        await(() -> finished.get() != null);
        assertTrue(SharpSyncService.REQUESTS.toString(),
                SharpSyncService.REQUESTS.contains("sync 86-13700000003 " + TYPE + " 2"));
        assertTrue(!finished.get().hasError());
    }

    @Test public void theSecretCodeOpensTheTestScreen() {
        Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://2228"));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(code, 0);
        assertEquals(SecretCodeReceiver.class.getName(), receivers.get(0).activityInfo.name);

        new SecretCodeReceiver().onReceive(app, code);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, TestMainActivity.class), started.getComponent());
        TestMainActivity screen = Robolectric.buildActivity(TestMainActivity.class, started).setup().get();
        assertNotNull(screen.findViewById(R.id.btnTest));
    }
}
