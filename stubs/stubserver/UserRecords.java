/*
 * Part of the store server stand-in (StoreServer): the endpoints that take what users and the app
 * send in, and keep it for the life of the process.
 *  - SendFeedback {Feedback, Token, ClientId, UserId, Name}: keeps the feedback of a signed-in user.
 *  - /data/upload {meta {name "datacollect" | "3rdpartyflow", ver}, arr [[record fields], ...]}:
 *    keeps each usage record under its meta name and answers the collection flags.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserRecords {

    private static final List<JsonObject> FEEDBACK = new CopyOnWriteArrayList<>();
    private static final Map<String, List<JsonArray>> UPLOADS = new ConcurrentHashMap<>();

    static void register() {
        StoreServer.register("SendFeedback", UserRecords::sendFeedback);
        StoreServer.register("/data/upload", UserRecords::upload);
    }

    /** The feedback kept so far, oldest first. */
    public static List<JsonObject> feedback() {
        return new ArrayList<>(FEEDBACK);
    }

    /** The records uploaded under this meta name ("datacollect", "3rdpartyflow"), oldest first. */
    public static List<JsonArray> uploads(String name) {
        List<JsonArray> list = UPLOADS.get(name);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private static String sendFeedback(JsonObject q, HttpExchange ex) {
        String text = StoreServer.str(q, "Feedback", "").trim();
        if (text.isEmpty()) {
            return StoreServer.fail("Empty feedback");
        }
        if (StoreServer.str(q, "Token", "").isEmpty() || StoreServer.str(q, "UserId", "").isEmpty()) {
            return StoreServer.fail("Not signed in");
        }
        JsonObject kept = new JsonObject();
        kept.addProperty("Feedback", text);
        kept.addProperty("UserId", StoreServer.str(q, "UserId", ""));
        kept.addProperty("ClientId", StoreServer.str(q, "ClientId", ""));
        kept.addProperty("Name", StoreServer.str(q, "Name", ""));
        FEEDBACK.add(kept);
        JsonObject data = new JsonObject();
        data.addProperty("Count", FEEDBACK.size());
        return StoreServer.success(data);
    }

    private static String upload(JsonObject q, HttpExchange ex) {
        JsonObject meta = q.has("meta") && q.get("meta").isJsonObject() ? q.getAsJsonObject("meta") : null;
        String name = meta == null ? "" : StoreServer.str(meta, "name", "");
        if (!"datacollect".equals(name) && !"3rdpartyflow".equals(name)) {
            return StoreServer.fail("Unknown upload " + name);
        }
        if (!q.has("arr") || !q.get("arr").isJsonArray()) {
            return StoreServer.fail("No records");
        }
        List<JsonArray> list = UPLOADS.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
        for (JsonElement record : q.getAsJsonArray("arr")) {
            if (record.isJsonArray()) {
                list.add(record.getAsJsonArray());
            }
        }
        // The exposure-count flags the app reads back (Data.NameFieldsStatus.exp_cnt.app / .ad).
        JsonObject expCnt = new JsonObject();
        expCnt.addProperty("app", true);
        expCnt.addProperty("ad", true);
        JsonObject status = new JsonObject();
        status.add("exp_cnt", expCnt);
        JsonObject data = new JsonObject();
        data.add("NameFieldsStatus", status);
        data.addProperty("Count", list.size());
        return StoreServer.success(data);
    }
}
