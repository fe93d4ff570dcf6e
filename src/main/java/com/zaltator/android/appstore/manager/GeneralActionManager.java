package com.zaltator.android.appstore.manager;

import android.util.Log;

import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.http.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Server-side switches fetched through the GeneralAction endpoint: "Advertising" (which splash ad
 * source to use and how often a day) and "BlackList" (packages the external search must hide).
 * Listeners hear once both are loaded.
 */
public class GeneralActionManager extends BaseManager {

    public static final String ACTION_ADVERTISING = "Advertising";
    public static final String ACTION_BLACKLIST = "BlackList";

    public interface ActionListener {
        void onActionsLoaded();
    }

    public static class GeneralAction {
        public String name;
        /** Ad source, e.g. "gdt" or "toutiao". */
        public String source;
        /** Times a day the splash may show; 0 for no limit. */
        public int display;
        public HashSet<String> packageList = new HashSet<>();
    }

    private static GeneralActionManager instance;

    private final ArrayList<ActionListener> listeners = new ArrayList<>();
    private volatile GeneralAction advertising;
    private volatile GeneralAction blackList;

    public static synchronized GeneralActionManager getInstance() {
        if (instance == null) {
            instance = new GeneralActionManager();
        }
        return instance;
    }

    public GeneralAction getAdvertising() {
        return advertising;
    }

    public GeneralAction getBlackList() {
        return blackList;
    }

    public synchronized void addListener(ActionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Asks the server for each action; listeners hear when the last answer is in. */
    public void loadAllActions() {
        final String[] names = {ACTION_ADVERTISING, ACTION_BLACKLIST};
        final int[] remaining = {names.length};
        for (final String name : names) {
            RequestManager2.getInstance().request(ServerProtocol.getInstance().getGeneralActionUrl(name),
                    new ResponseHandler<String>() {
                        @Override
                        public void onSuccess(String response) {
                            GeneralAction action = parse(name, response);
                            if (action != null) {
                                if (ACTION_ADVERTISING.equals(name)) {
                                    advertising = action;
                                } else {
                                    blackList = action;
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            Log.e("GeneralActionManager", "load " + name + ": " + strMsg);
                        }

                        @Override
                        public void onFinish() {
                            if (--remaining[0] == 0) {
                                notifyLoaded();
                            }
                        }
                    });
        }
    }

    private synchronized void notifyLoaded() {
        for (ActionListener listener : new ArrayList<>(listeners)) {
            listener.onActionsLoaded();
        }
    }

    /** The action in a {"Status":"Success","Data":{Source, Display, PackageList}} reply, or null. */
    static GeneralAction parse(String name, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!"Success".equals(json.optString("Status")) || json.isNull("Data")) {
                return null;
            }
            JSONObject data = json.getJSONObject("Data");
            GeneralAction action = new GeneralAction();
            action.name = name;
            action.source = data.optString("Source", "");
            action.display = data.optInt("Display", 0);
            JSONArray packages = data.optJSONArray("PackageList");
            for (int i = 0; packages != null && i < packages.length(); i++) {
                action.packageList.add(packages.getString(i));
            }
            return action;
        } catch (Exception e) {
            Log.e("GeneralActionManager", "parse " + name, e);
            return null;
        }
    }
}
