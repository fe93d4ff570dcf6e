package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.zaltator.android.appstore.preferences.PreferencesCenter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoreServer;

/** The app store's start: consent prompt, permissions, the home screen filled from the store server. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreHomeTest {

    private AppStoreApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StoreServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = freshStart();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
    }

    private static View home(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void firstStartAsksConsentThenShowsTheCatalogOnTheHomeTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull("the consent prompt shows on a first start", prompt);
        assertTrue(prompt.isShowing());
        assertFalse(AppStoreWrapper.getInstance().isPromptEnabled());

        prompt.findViewById(android.R.id.button1).performClick();
        waitUntil("home list", () -> findText(home(activity), "Quick Notes") != null);
        assertTrue(AppStoreWrapper.getInstance().isPromptEnabled());
        assertTrue("the consent is kept", PreferencesCenter.getInstance().getPreferences().getBoolean("prompt", false));
        assertNotNull(findText(home(activity), "Sky Weather"));
        // the search bar turns to the server's hot words
        waitUntil("hot word in the search bar", () -> findText(home(activity), "chess") != null);
    }

    /** Stops System.exit, so the process end the app asks for can be seen. */
    @SuppressWarnings("removal")
    static class ExitTrap extends SecurityManager {
        Integer status;

        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void decliningTheConsentEndsTheApp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            prompt.findViewById(android.R.id.button2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
            // the app ended its process
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertFalse(PreferencesCenter.getInstance().getPreferences().getBoolean("prompt", false));
    }

    @Test
    public void keptConsentSkipsThePrompt() throws Exception {
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("prompt", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull("no prompt once consent was given", ShadowDialog.getLatestDialog());
        assertTrue(AppStoreWrapper.getInstance().isPromptEnabled());
        waitUntil("home list", () -> findText(home(activity), "Quick Notes") != null);

        // back once warns, back again within two seconds leaves
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.back_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsExplainAndClose() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("prompt", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        Dialog explain = ShadowDialog.getLatestDialog();
        assertNotNull(explain);
        explain.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull("no home page without the permissions", findText(home(activity), "Quick Notes"));
    }
}
