package com.melrolia.C2DMProxy.c2dm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melrolia.C2DMProxy.ProxyService;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the account app's screens under Robolectric: the account manager's
 * addAccount call on the authenticator, the activity stack (start for result, deliver the result
 * to the caller when a screen finishes), the start of ProxyService for the broadcasts ProxyReceiver
 * forwards, and an incoming SMS.
 */
public final class AccountHost {

    /** One screen on the stack and the screen that started it for a result. */
    public static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent intent;
        final int requestCode;
        boolean resumed = true;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Screen> stack = new ArrayList<>();
    /** Activities started for components this host does not run (another app's, the Wi-Fi picker). */
    public final List<Intent> elsewhere = new ArrayList<>();
    /** What the authenticator's caller got back: the result bundle, or null while none came. */
    public Bundle accountManagerResult;
    public int accountManagerError;

    /** Exceptions of other threads: the test fails with them instead of the app's crash handler ending the test run. */
    private final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

    public AccountHost() {
        AccountVolley.m_instance = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, "android.permission.ACCOUNT_MANAGER",
                // held by the telephony stack that sends SMS_RECEIVED, whose part this host plays
                Manifest.permission.BROADCAST_SMS);
    }

    /** AccountManager.addAccount: binds the authenticator and returns the intent it hands back. */
    public Intent addAccount() throws Exception {
        IBinder binder = Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        final Bundle[] first = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) {
                if (first[0] == null) {
                    first[0] = value;
                } else {
                    accountManagerResult = value;
                }
            }

            @Override public void onRequestContinued() {
            }

            @Override public void onError(int errorCode, String errorMessage) {
                accountManagerError = errorCode;
            }
        };
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(response,
                AddAccountActivity.getAccountType(app), null, null, new Bundle());
        Intent intent = first[0].getParcelable(AccountManager.KEY_INTENT);
        // the referrer Android gives an activity started by another app: the caller's package
        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.android.settings"));
        return intent;
    }

    /** AccountManager's getAuthToken call on the bound authenticator, made on a binder thread. */
    public Bundle getAuthToken(Account account) throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(
                AccountAuthenticatorServiceCustomized.class, bind).create().get().onBind(bind));
        AtomicReference<Bundle> result = new AtomicReference<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { result.set(value); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { result.set(new Bundle()); }
        };
        new Thread(() -> {
            try {
                authenticator.getAuthToken(response, account, account.type, new Bundle());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (result.get() == null) {
            throw new AssertionError("no answer from the authenticator");
        }
        return result.get();
    }

    public Activity start(Intent intent) {
        push(intent, null, -1);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, Screen caller, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (!stack.isEmpty()) {
            pause(stack.get(stack.size() - 1));
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Screen screen = new Screen(controller, caller, intent, requestCode);
        stack.add(screen);
        controller.setup();
    }

    private static void pause(Screen screen) {
        if (screen.resumed) {
            screen.controller.pause().stop();
            screen.resumed = false;
        }
    }

    /** One round of what Android would do next; returns whether anything happened. */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        if (!crashes.isEmpty()) {
            throw new AssertionError("a thread of the app crashed", crashes.get(0));
        }
        boolean busy = false;
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            if (service.getComponent() != null
                    && ProxyService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(ProxyService.class, service).create().startCommand(0, 1);
            }
        }
        // Robolectric keeps one list of started activities; the caller is the screen on top,
        // which is the one the user or its worker thread acts for.
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty()
                && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            busy = true;
            Intent intent = started.intent;
            if (intent.getComponent() == null) {
                intent = resolve(intent);
            }
            if (intent == null) {
                elsewhere.add(started.intent);
            } else {
                push(intent, stack.get(stack.size() - 1), started.requestCode);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            busy = true;
            stack.remove(i);
            ShadowActivity shadow = shadowOf(activity);
            int resultCode = shadow.getResultCode();
            Intent data = shadow.getResultIntent();
            pause(screen);
            screen.controller.destroy();
            Screen caller = screen.caller;
            if (caller != null && stack.contains(caller) && screen.requestCode >= 0) {
                deliverResult(caller.controller.get(), screen.requestCode, resultCode, data);
                if (!caller.controller.get().isFinishing() && stack.get(stack.size() - 1) == caller) {
                    caller.controller.restart().resume();
                    caller.resumed = true;
                }
            }
            i = stack.size();
        }
        return busy;
    }

    /** Activity.onActivityResult, as the activity thread calls it for the caller's request. */
    private static void deliverResult(Activity caller, int requestCode, int resultCode, Intent data) {
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(caller, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An intent by action, when one of this app's activities takes it. */
    private Intent resolve(Intent intent) {
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null
                || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        return new Intent(intent).setClassName(app, info.activityInfo.name);
    }

    /** Runs the host until the condition holds (a minute at most: CI machines may be slow). */
    public void until(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (!step()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out waiting for " + what + "; screens: " + describe());
                }
                Thread.sleep(20);
            }
        }
    }

    private String describe() {
        StringBuilder text = new StringBuilder();
        for (Screen screen : stack) {
            Activity activity = screen.controller.get();
            text.append(activity.getClass().getSimpleName())
                    .append(screen.intent.hasExtra("ui_layout") ? "/" + app.getResources().getResourceEntryName(
                            screen.intent.getIntExtra("ui_layout", 0)) : "")
                    .append(activity.isFinishing() ? " (finishing)" : "").append(", ");
        }
        return text + "elsewhere: " + elsewhere;
    }

    /** Runs the host until the top screen shows the given view. */
    public Activity untilShown(int viewId) throws InterruptedException {
        until("view " + app.getResources().getResourceEntryName(viewId),
                () -> top() != null && !top().isFinishing() && top().findViewById(viewId) != null);
        return top();
    }

    public static void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    public static void click(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (!view.performClick()) {
            throw new AssertionError(activity.getResources().getResourceEntryName(viewId) + " took no click");
        }
    }

    public static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The code the account server stand-in last sent to this phone ("region-local"). */
    public static String smsCode(String phone) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18081/stub/sms?phone=" + phone).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name()).replaceAll(".*\"code\":\"(\\d+)\".*", "$1");
        }
    }

    /** Runs the host until the account server stand-in has sent a code to phone; returns it. */
    public String awaitSmsCode(String phone) throws Exception {
        String[] code = new String[1];
        until("an SMS to " + phone, () -> {
            try {
                code[0] = smsCode(phone);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return code[0];
    }

    /** Android's SMS_RECEIVED broadcast for one incoming text (a GSM SMS-DELIVER PDU, UCS-2). */
    public void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        byte[] timestamp = {0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
    }
}
