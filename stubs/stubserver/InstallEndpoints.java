/*
 * Part of the store server stand-in (see StoreServer): the upgrade, one-key install and install
 * record endpoints, answered from the catalog (catalog.json) and the records each user has sent.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstallEndpoints {

    /** Install records by user: package -> {AppID, Pkg, VC, Date}, in the order they came. */
    private static final Map<String, Map<String, JsonObject>> RECORDS = new ConcurrentHashMap<>();

    static void register() {
        StoreServer.register("GetAppUpdate", InstallEndpoints::getAppUpdate);
        StoreServer.register("GetOneKeyInstallList", InstallEndpoints::getOneKeyInstallList);
        StoreServer.register("AppInstallRecord", InstallEndpoints::appInstallRecord);
        StoreServer.register("AppInstallHistory", InstallEndpoints::appInstallHistory);
    }

    /** GetAppUpdate {DeviceAppList [{PackageName, VersionCode}]}: catalog apps with a higher VersionCode. */
    private static String getAppUpdate(JsonObject q, HttpExchange ex) {
        JsonArray updates = new JsonArray();
        JsonArray installed = q.has("DeviceAppList") ? q.getAsJsonArray("DeviceAppList") : new JsonArray();
        for (JsonElement e : installed) {
            JsonObject device = e.getAsJsonObject();
            JsonObject app = StoreServer.catalog().app(StoreServer.str(device, "PackageName", ""));
            if (app != null && StoreServer.num(app, "VersionCode", 0) > StoreServer.num(device, "VersionCode", 0)) {
                updates.add(app);
            }
        }
        JsonObject data = new JsonObject();
        data.add("UpdateAppList", updates);
        return StoreServer.success(data);
    }

    /** GetOneKeyInstallList: the catalog's "onekey" apps. */
    private static String getOneKeyInstallList(JsonObject q, HttpExchange ex) {
        JsonObject data = new JsonObject();
        data.add("AppList", StoreServer.catalog().apps(StoreServer.catalog().root.getAsJsonArray("onekey")));
        return StoreServer.success(data);
    }

    /** AppInstallRecord {UserId, AppInfo [{AppID, Pkg, VC, Date}]}: keeps the user's records. */
    private static String appInstallRecord(JsonObject q, HttpExchange ex) {
        String user = StoreServer.str(q, "UserId", null);
        if (user == null || !q.has("AppInfo")) {
            return StoreServer.fail("UserId and AppInfo are required");
        }
        Map<String, JsonObject> records = RECORDS.computeIfAbsent(user, u -> new LinkedHashMap<>());
        synchronized (records) {
            for (JsonElement e : q.getAsJsonArray("AppInfo")) {
                JsonObject record = e.getAsJsonObject();
                records.remove(StoreServer.str(record, "Pkg", ""));
                records.put(StoreServer.str(record, "Pkg", ""), record);
            }
        }
        return StoreServer.success(new JsonObject());
    }

    /**
     * AppInstallHistory {UserId, PN (page from 0), PS}: the user's records, newest first, as
     * catalog apps with InstallDate.
     */
    private static String appInstallHistory(JsonObject q, HttpExchange ex) {
        Map<String, JsonObject> records = RECORDS.getOrDefault(StoreServer.str(q, "UserId", ""), new LinkedHashMap<>());
        JsonArray all = new JsonArray();
        synchronized (records) {
            for (JsonObject record : records.values()) {
                JsonObject app = StoreServer.catalog().app(StoreServer.str(record, "Pkg", ""));
                if (app != null) {
                    app.addProperty("InstallDate", StoreServer.str(record, "Date", ""));
                    all.add(app);
                }
            }
        }
        int size = Math.max(1, StoreServer.num(q, "PS", 10));
        int from = Math.max(0, StoreServer.num(q, "PN", 0)) * size;
        JsonArray page = new JsonArray();
        for (int i = all.size() - 1 - from; i >= 0 && i > all.size() - 1 - from - size; i--) {
            page.add(all.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("List", page);
        data.addProperty("HaveOtherObject", from + size < all.size());
        return StoreServer.success(data);
    }
}
