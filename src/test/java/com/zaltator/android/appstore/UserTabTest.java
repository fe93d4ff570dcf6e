package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.signInThroughTheAccountApp;
import static com.zaltator.android.appstore.StoreTestSupport.theAccountAppIsOnTheDevice;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.melrolia.C2DMProxy.c2dm.AccountHost;
import com.melrolia.C2DMProxy.c2dm.MelroliaAccountAuthenticatorActivity;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.manager.SettingsManager;
import com.zaltator.android.appstore.utils.PathConstants;
import com.zaltator.android.appstore.view.ListSettingsItem;
import com.zaltator.android.appstore.view.activity.DownloadActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountServer;
import stubserver.StoreServer;
import stubserver.UserRecords;

/** The user tab: its menu and the screens it opens (settings, about, feedback) and the cloud account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class UserTabTest {

    private AppStoreApplication app;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        AccountServer.start();
        app = (AppStoreApplication) RuntimeEnvironment.getApplication();
        // consent given on an earlier start (the store's preferences file of this test's app)
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesCenter", 0).edit().putBoolean("prompt", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        StoreServer.stop();
        AccountServer.stop();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void drainStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop the splash and other screens the start opened
        }
    }

    /** The settings row (ListSettingsItem) that shows this title. */
    private static ListSettingsItem row(Activity activity, String title) {
        View view = findText(screen(activity), title);
        assertNotNull("row " + title, view);
        while (!(view instanceof ListSettingsItem)) {
            view = (View) view.getParent();
        }
        return (ListSettingsItem) view;
    }

    private static Switch switchOf(ListSettingsItem row) {
        ViewGroup container = row.findViewById(R.id.check_switch_button_container);
        return (Switch) container.getChildAt(0);
    }

    private MainActivity openUserTab(String waitFor) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("home tabs", () -> activity.findViewById(R.id.tab_icon_layout) != null
                && ((ViewGroup) activity.findViewById(R.id.tab_icon_layout)).getChildCount() == 4);
        ((ViewGroup) activity.findViewById(R.id.tab_icon_layout)).getChildAt(3).performClick();
        waitUntil("user tab row " + waitFor, () -> findText(screen(activity), waitFor) != null);
        drainStartedActivities();
        return activity;
    }

    private GroupActivity openGroup(String type, String title) {
        Intent intent = new Intent(app, GroupActivity.class).putExtra("type", type).putExtra("title", title);
        return Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
    }

    @Test
    public void theMenuOpensEachScreen() throws Exception {
        freshStart();
        MainActivity activity = openUserTab("Settings");
        assertNotNull("the account row invites to sign in", findText(screen(activity), "Sign in"));

        String[][] groupRows = {
                {"App updates", "upgrade"}, {"Install records", "install_record"},
                {"Uninstall apps", "uninstall"}, {"Settings", "settings"}};
        for (String[] r : groupRows) {
            row(activity, r[0]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(r[0], GroupActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(r[1], next.getStringExtra("type"));
        }
        row(activity, "Downloads").performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        GroupActivity settings = openGroup("settings", "Settings");
        waitUntil("settings rows", () -> findText(screen(settings), "About") != null);
        row(settings, "Feedback").performClick();
        assertEquals("feedback", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
        row(settings, "About").performClick();
        assertEquals("about", shadowOf(app).getNextStartedActivity().getStringExtra("type"));

        GroupActivity about = openGroup("about", "About");
        waitUntil("about rows", () -> findText(screen(about), "Check for updates") != null);
        assertNotNull(findText(screen(about), "Version 9.0000.39"));
    }

    @Test
    public void eachSettingTogglesAndIsKeptAcrossARestartAndTheCacheEmpties() throws Exception {
        freshStart();
        GroupActivity settings = openGroup("settings", "Settings");
        waitUntil("settings rows", () -> findText(screen(settings), "Clear cache") != null);
        String[] titles = {"Delete packages after install", "Update apps automatically over Wi-Fi", "Download notifications"};
        for (String title : titles) {
            assertTrue(title + " starts on", switchOf(row(settings, title)).isChecked());
            row(settings, title).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(title + " is off", switchOf(row(settings, title)).isChecked());
        }
        assertFalse(SettingsManager.getInstance().isDeleteInstalledApk());
        assertFalse(SettingsManager.getInstance().isWlanAutoUpgrade());
        assertFalse(SettingsManager.getInstance().isDownloadNotification());
        row(settings, "Update apps automatically over Wi-Fi").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("a second tap turns it back on", SettingsManager.getInstance().isWlanAutoUpgrade());

        GroupActivity about = openGroup("about", "About");
        waitUntil("about rows", () -> findText(screen(about), "Update the App Store automatically") != null);
        row(about, "Update the App Store automatically").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(SettingsManager.getInstance().isAppstoreAutoUpgrade());

        freshStart();
        GroupActivity again = openGroup("settings", "Settings");
        waitUntil("settings rows after a restart", () -> findText(screen(again), "Clear cache") != null);
        assertFalse(switchOf(row(again, "Delete packages after install")).isChecked());
        assertTrue(switchOf(row(again, "Update apps automatically over Wi-Fi")).isChecked());
        assertFalse(switchOf(row(again, "Download notifications")).isChecked());

        File cached = new File(PathConstants.cacheDir, "page_A.json");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() || cached.exists());
        row(again, "Clear cache").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("cache emptied", () -> !cached.exists());
    }

    @Test
    public void signedOutFeedbackOpensTheSignInScreenAndTheAccountThenShows() throws Exception {
        AccountServer.addAccount("86", "13700000010", "secret12");
        theAccountAppIsOnTheDevice(app);
        freshStart();
        waitUntil("the store finds the account app", () -> CloudAccountManager.getInstance().getLoginIntent() != null);
        drainStartedActivities();
        GroupActivity feedback = openGroup("feedback", "Feedback");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.as_login_forward_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());

        // the sign-in screen that the prompt opens, as Android resolves its intent
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertNotNull("the prompt opens the account app", prompt);
        ResolveInfo signIn = app.getPackageManager().resolveActivity(prompt, 0);
        assertEquals(MelroliaAccountAuthenticatorActivity.class.getName(), signIn.activityInfo.name);
        AccountHost host = new AccountHost();
        host.start(new Intent(prompt).setClassName(app, signIn.activityInfo.name));
        Activity first = host.untilShown(com.melrolia.C2DMProxy.R.id.authenticator_first_et_input_phone_and_mail);
        AccountHost.type(first, com.melrolia.C2DMProxy.R.id.authenticator_first_et_input_phone_and_mail, "+86 13700000010");
        AccountHost.type(first, com.melrolia.C2DMProxy.R.id.authenticator_first_et_input_password, "secret12");
        AccountHost.click(first, com.melrolia.C2DMProxy.R.id.authenticator_sign_btn_login);
        host.untilShown(com.melrolia.C2DMProxy.R.id.authenticator_success_btn_complete);
        // Android's part: the account manager keeps the token that the authenticator gives for
        // the new account (its getAuthToken) and tells of the added account
        Account signedIn = AccountManager.get(app).getAccountsByType("com.melrolia.C2DMProxy.account")[0];
        AccountManager.get(app).setAuthToken(signedIn, signedIn.type,
                host.getAuthToken(signedIn).getString(AccountManager.KEY_AUTHTOKEN));
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));

        openUserTab("+8613700000010");
    }

    @Test
    public void theSignedInAccountShowsInTheUserTabAndItsFeedbackIsKept() throws Exception {
        signInThroughTheAccountApp(app, "13700000009");
        freshStart();
        MainActivity activity = openUserTab("+8613700000009");
        assertTrue(CloudAccountManager.getInstance().isLoggedIn());
        assertTrue(CloudAccountManager.getInstance().hasAccountInfo());
        row(activity, "+8613700000009").performClick();
        Intent accountApp = shadowOf(app).getNextStartedActivity();
        assertEquals("the account row opens the account app", "com.hmdglobal.appstore.lite.AccountProxy.action.createaccount",
                accountApp.getAction());
        assertEquals(app.getPackageName(), accountApp.getPackage());

        GroupActivity feedback = openGroup("feedback", "Feedback");
        View submit = feedback.findViewById(R.id.as_title_bar_subbmit_textview);
        EditText editor = feedback.findViewById(R.id.feedback_editor);
        assertFalse("nothing to send yet", submit.isEnabled());
        editor.setText("   ");
        submit.performClick();
        assertEquals(app.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(UserRecords.feedback().isEmpty());

        editor.setText("Please add a dark theme");
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitUntil("feedback kept by the server", () -> !UserRecords.feedback().isEmpty());
        List<JsonObject> kept = UserRecords.feedback();
        assertEquals("Please add a dark theme", kept.get(0).get("Feedback").getAsString());
        assertEquals("+8613700000009", kept.get(0).get("UserId").getAsString());
        waitUntil("thanks", () -> app.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(feedback.isFinishing());
    }
}
