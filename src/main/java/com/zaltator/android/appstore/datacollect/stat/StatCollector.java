package com.zaltator.android.appstore.datacollect.stat;

import com.zaltator.android.appstore.datacollect.umeng.UMWrapper;
import com.zaltator.android.appstore.model.AppInfo;

/**
 * Statistics of third-party search results (source, 1 shown, 2 downloaded, 3 installed), handed
 * to the analytics events.
 */
public class StatCollector {

    public static void onAppEvent(String source, int action, AppInfo app) {
        UMWrapper.report360Ad(source, action, app);
    }
}
