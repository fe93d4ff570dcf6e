/*
 * Empty Activity subclass with no members, so it behaves exactly as a plain Activity.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.app.Activity;

public class FacebookLoginActivity extends Activity {
}
