package com.zaltator.android.appstore.manager;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the managers: a handler that runs their callbacks on the main thread.
 */
public abstract class BaseManager {

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
}
