/*
 * Search response module holding the matched apps and a list of words.
 */
package com.zaltator.android.appstore.model;

import java.util.ArrayList;

public class SearchResult extends BaseModule {

    public volatile ArrayList<AppInfo> apps = new ArrayList<>();
    public volatile ArrayList<String> words = new ArrayList<>();

    /**
     * Empties both lists when the garbage collector finalizes the object, then runs the inherited
     * finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        apps.clear();
        words.clear();
        super.finalize();
    }
}
