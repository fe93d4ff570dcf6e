/*
 * Declares a dummy authority constant and a service whose onBind always returns null, so clients
 * can never bind it.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    public static final String DUMMY_AUTHORITY = "com.melrolia.C2DMProxy.dummy";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
