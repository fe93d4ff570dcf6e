package com.zaltator.android.appstore.utils;

import android.content.SharedPreferences;
import android.util.Log;

import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.BaseModule;
import com.zaltator.android.appstore.preferences.PreferencesCenter;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * What the home screen keeps for a failed or slow load: the last hot words (in preferences) and
 * whether the home page's modules are already loaded.
 */
public class CacheKeeper {

    private static final String KEY_HOTWORDS = "cached_hotwords";

    private static CacheKeeper instance;

    public static synchronized CacheKeeper getInstance() {
        if (instance == null) {
            instance = new CacheKeeper();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferencesCenter.getInstance().getPreferences();
    }

    public void saveHotwords(ArrayList<String> hotwords) {
        prefs().edit().putString(KEY_HOTWORDS, new JSONArray(hotwords).toString()).apply();
    }

    /** The saved hot words, or null when none were saved. */
    public ArrayList<String> getHotwords() {
        String saved = prefs().getString(KEY_HOTWORDS, null);
        if (saved == null) {
            return null;
        }
        ArrayList<String> words = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(saved);
            for (int i = 0; i < arr.length(); i++) {
                words.add(arr.getString(i));
            }
        } catch (Exception e) {
            Log.e("CacheKeeper", "getHotwords", e);
        }
        return words;
    }

    /** Whether the home page ("A") already holds loaded modules. */
    public boolean hasPageCache() {
        ArrayList<BaseModule> modules = AppInfoManager.getInstance().getModules("A");
        return modules != null && !modules.isEmpty();
    }
}
