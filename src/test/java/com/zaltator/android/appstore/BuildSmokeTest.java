package com.zaltator.android.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fails when the manifest, the resources or the Application's start break. */
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {

    @Test public void applicationStartsWithItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("the name the code gives itself", "com.hmdglobal.appstore.lite", app.getPackageName());
        assertEquals("App Store", app.getString(R.string.app_name));
        // the manifest's Application ran its start
        assertSame(app, AppStoreApplication.getInstance());
    }
}
