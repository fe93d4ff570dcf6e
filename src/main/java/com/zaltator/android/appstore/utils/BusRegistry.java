package com.zaltator.android.appstore.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.WeakHashMap;

/**
 * The immersive status bar of the store's screens: registered activities draw behind a
 * transparent status bar (light style when enabled), and "fit" views take the status bar's height
 * so the content below starts under it.
 */
public class BusRegistry {

    private static BusRegistry instance;

    /** Registered activities and whether their light status bar is on. */
    private final WeakHashMap<Activity, Boolean> activities = new WeakHashMap<>();

    public static synchronized BusRegistry getInstance() {
        if (instance == null) {
            instance = new BusRegistry();
        }
        return instance;
    }

    public void register(Activity activity) {
        if (!activities.containsKey(activity)) {
            activities.put(activity, false);
        }
        attach(activity);
    }

    public void registerActivity(Activity activity) {
        register(activity);
    }

    /** Lets the activity draw under a transparent status bar. */
    public void attach(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void attachFitView(Activity activity, View view) {
        fitView(activity, view);
    }

    /** Gives the view the status bar's height (a spacer at the top of a screen). */
    public void fitView(Context context, View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = getStatusBarHeight(context);
            view.setLayoutParams(params);
        }
    }

    public void setEnabled(Activity activity, boolean enabled) {
        activities.put(activity, enabled);
    }

    /** Shows dark status bar icons on the light screen when enabled for the activity. */
    public void apply(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (Boolean.TRUE.equals(activities.get(activity))) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
