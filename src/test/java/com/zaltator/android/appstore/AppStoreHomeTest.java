package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.view.WaitingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StoreServer;

/** The app store's start: consent prompt, permissions, the home screen filled from the store server. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreHomeTest {

    private AppStoreApplication app;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        app = freshStart();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        StoreServer.stop();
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
    }

    @Test
    public void keptConsentSkipsThePromptAndAFailedLoadOffersARetry() throws Exception {
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("prompt", true).commit();
        StoreServer.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull("no prompt once consent was given", ShadowDialog.getLatestDialog());

        String failed = app.getString(R.string.as_list_load_failed_prompt) + app.getString(R.string.as_refresh_btn_again);
        waitUntil("failed state", () -> findText(home(activity), failed) != null);
        assertNull(findText(home(activity), "Quick Notes"));

        StoreServer.start();
        View view = findText(home(activity), failed);
        while (!(view instanceof WaitingView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitUntil("home list after retry", () -> findText(home(activity), "Quick Notes") != null);
    }
}
