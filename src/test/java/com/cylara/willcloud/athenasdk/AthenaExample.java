package com.cylara.willcloud.athenasdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylara.willcloud.athenasdk.views.LoadingActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AthenaSeatServer;

/**
 * The SDK's example host under Robolectric: the host initialises the SDK, names its splash seat and
 * starts LoadingActivity; the ad-seat stand-in answers; the splash shows the ad and counts down;
 * then the host's main screen opens (athenahost.HostMainActivity, for "athena.intent.action.MAIN").
 * Not in surefire's default includes; run it with  mvn -q test -Dtest=AthenaExample
 */
@RunWith(RobolectricTestRunner.class)
public class AthenaExample {

    @Test public void run() throws Exception {
        AthenaSeatServer server = AthenaSeatServer.start(new File("stubs/stubserver"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            AthenaMain.init(app);
            AthenaMain.getSDKManager(app).setSpecificSplashID(101);
            LoadingActivity splash = SplashHost.runSplash();
            System.out.println("== splash screen");
            dump(splash.getWindow().getDecorView(), "");

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            SplashHost.letNavigationRun();
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("== countdown over, splash finishing: " + splash.isFinishing() + ", opens " + next);
            String name = app.getPackageManager().resolveActivity(next, 0).activityInfo.name;
            Activity host = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
            System.out.println("== host main screen");
            dump(host.getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    private static void dump(View v, String indent) {
        String id = "";
        if (v.getId() > 0) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = " #" + v.getId();
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String ad = v.getBackground() instanceof BitmapDrawable
                ? " [ad image " + ((BitmapDrawable) v.getBackground()).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) v.getBackground()).getBitmap().getHeight() + "]" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + ad);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
