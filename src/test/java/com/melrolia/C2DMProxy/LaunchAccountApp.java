package com.melrolia.C2DMProxy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.C2DMProxy.c2dm.AccountHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account app's start under Robolectric: Android's AccountManager.addAccount call on the
 * authenticator, the sign-in screen it opens, printed as a view tree.
 *   mvn -q test -Dtest=LaunchAccountApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAccountApp {

    @Test public void launch() throws Exception {
        AccountHost host = new AccountHost();
        Activity screen = host.start(host.addAccount());
        screen = host.untilShown(R.id.authenticator_first_et_input_phone_and_mail);
        System.out.println("Sign-in screen: " + screen.getClass().getName());
        dump(screen.getWindow().getDecorView(), "");
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = "";
        if (v.getId() > 0) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = " #" + v.getId();
            }
        }
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
