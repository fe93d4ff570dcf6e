/*
 * Records one app upgrade and converts lists of them to and from a JSON array string. toJson
 * writes five string fields and leaves installed out. fromJson reads those fields back, sets
 * installed by asking PackageManager, and keeps only entries whose package is still installed.
 * Errors are swallowed in both directions, so bad input yields fewer results rather than an
 * exception.
 */
package com.zaltator.android.appstore.model;

import android.content.pm.PackageManager;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeHistory implements Serializable {
    public String name;
    public String packageName;
    public String version;
    public String desc;
    public String date;

    public boolean installed;

    /**
     * A null field is left out, because org.json removes a key that is put with a null value. The
     * method returns null only if building the object throws.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("packageName", packageName);
            json.put("version", version);
            json.put("desc", desc);
            json.put("date", date);
            return json.toString();
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns an empty list for null or malformed input. Each element needs all five keys:
     * getString throws on a missing one, and that element is then logged and skipped.
     */
    public static ArrayList<UpgradeHistory> fromJson(String json) {
        ArrayList<UpgradeHistory> histories = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(json);

            PackageManager pm = AppStoreApplication.getInstance().getPackageManager();

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject object = array.getJSONObject(i);

                    UpgradeHistory history = new UpgradeHistory();
                    history.name = object.getString("name");
                    history.packageName = object.getString("packageName");
                    history.desc = object.getString("desc");
                    history.version = object.getString("version");
                    history.date = object.getString("date");
                    // getApplicationInfo throws when the package is not installed. installed then
                    // stays false and the entry is dropped below.
                    try {
                        history.installed = pm.getApplicationInfo(history.packageName, 0) != null;
                    } catch (Exception e) {
                    }
                    if (history.installed) {
                        histories.add(history);
                    }
                } catch (Exception e) {
                    Log.e("UpgradeHistory", "UpgradeHistory", e);
                }
            }
        } catch (Exception e) {
            Log.e("UpgradeHistory", "UpgradeHistory", e);
        }

        return histories;
    }

    /**
     * Joins each item's own JSON with commas inside brackets, so two items give "[{...},{...}]"
     * and an empty list gives "[]". An item whose toJson returned null appears as the text null.
     */
    public static String toJson(ArrayList<UpgradeHistory> items) {
        int size = items.size();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        for (int i = 0; i < size; i++) {
            stringBuilder.append(items.get(i).toJson());
            if (i != size - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("]");

        return stringBuilder.toString();
    }
}
