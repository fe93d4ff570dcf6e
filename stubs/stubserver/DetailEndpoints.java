/*
 * Part of the store server stand-in (see StoreServer): the app detail endpoints. Details,
 * related and same-developer apps come from the catalog; the reviews and problem reports the app
 * sends are kept (in memory, for the server's life) and the reviews are served back, with the
 * rating shares worked out from them.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static stubserver.StoreServer.catalog;
import static stubserver.StoreServer.fail;
import static stubserver.StoreServer.num;
import static stubserver.StoreServer.str;
import static stubserver.StoreServer.success;

public class DetailEndpoints {
    /** Reviews by app id, newest first; one per user (a new one replaces the user's last). */
    static final Map<String, List<JsonObject>> REVIEWS = new ConcurrentHashMap<>();
    /** Problem reports by app id. */
    static final Map<String, List<JsonObject>> PROBLEMS = new ConcurrentHashMap<>();

    static void install() {
        StoreServer.register("GetAppDetail", DetailEndpoints::appDetail);
        StoreServer.register("UserEvaluationList", DetailEndpoints::evaluations);
        StoreServer.register("ReportAppEvaluation", DetailEndpoints::reportEvaluation);
        StoreServer.register("ReportAppProblem", DetailEndpoints::reportProblem);
        StoreServer.register("GetOtherApp", DetailEndpoints::otherApps);
        StoreServer.register("GetRecommandApp", DetailEndpoints::recommendedApps);
    }

    private static JsonObject findApp(JsonObject q) {
        String id = str(q, "AppID", null);
        JsonObject app = id == null ? null : catalog().app(id);
        String pkg = str(q, "PackageName", str(q, "Pkg", null));
        return app == null && pkg != null ? catalog().app(pkg) : app;
    }

    /**
     * GetAppDetail {AppID or PackageName}: the app with its screenshots, permissions (comma
     * separated), review count and the share of each star count among its reviews.
     */
    private static String appDetail(JsonObject q, HttpExchange ex) {
        JsonObject app = findApp(q);
        if (app == null) {
            return fail("Unknown app");
        }
        if (!app.has("ScreenShot")) {
            app.add("ScreenShot", new JsonArray());
        }
        if (!app.has("Permission")) {
            app.addProperty("Permission", "");
        }
        List<JsonObject> reviews = REVIEWS.getOrDefault(app.get("AppID").getAsString(), new ArrayList<>());
        JsonObject shares = new JsonObject();
        for (int star = 1; star <= 5; star++) {
            int n = 0;
            for (JsonObject r : reviews) {
                n += num(r, "Star", 0) == star ? 1 : 0;
            }
            shares.addProperty(star + "Star", reviews.isEmpty() ? 0 : (double) n / reviews.size());
        }
        app.addProperty("Evaluation", reviews.size());
        app.add("EvaluationDetail", shares);
        return success(app);
    }

    /**
     * UserEvaluationList {AppID, UserId, PN (from 0), PS}: one page of the app's reviews; the
     * asking user's own review comes apart as User.
     */
    private static String evaluations(JsonObject q, HttpExchange ex) {
        JsonObject app = findApp(q);
        if (app == null) {
            return fail("Unknown app");
        }
        String user = str(q, "UserId", "");
        JsonObject data = new JsonObject();
        JsonArray others = new JsonArray();
        for (JsonObject r : REVIEWS.getOrDefault(app.get("AppID").getAsString(), new ArrayList<>())) {
            if (!user.isEmpty() && user.equals(str(r, "UserId", ""))) {
                data.add("User", r);
            } else {
                others.add(r);
            }
        }
        int page = Math.max(0, num(q, "PN", 0));
        int size = Math.max(1, num(q, "PS", 10));
        JsonArray list = new JsonArray();
        for (int i = page * size; i < Math.min(others.size(), (page + 1) * size); i++) {
            list.add(others.get(i));
        }
        data.add("List", list);
        data.addProperty("HaveOtherObject", (page + 1) * size < others.size());
        return success(data);
    }

    /** ReportAppEvaluation {AppID, UserId, Name, Icon, Star 1-5, Comment}: keeps the review. */
    private static String reportEvaluation(JsonObject q, HttpExchange ex) {
        JsonObject app = findApp(q);
        int star = num(q, "Star", 0);
        if (app == null || star < 1 || star > 5) {
            return fail("A review needs a known app and 1 to 5 stars");
        }
        JsonObject review = new JsonObject();
        String user = str(q, "UserId", "");
        review.addProperty("UserId", user);
        review.addProperty("Name", str(q, "Name", ""));
        review.addProperty("Icon", str(q, "Icon", ""));
        review.addProperty("Star", star);
        review.addProperty("Comment", str(q, "Comment", ""));
        review.addProperty("CreateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        List<JsonObject> reviews = REVIEWS.computeIfAbsent(app.get("AppID").getAsString(), k -> new CopyOnWriteArrayList<>());
        if (!user.isEmpty()) {
            reviews.removeIf(r -> user.equals(str(r, "UserId", "")));
        }
        reviews.add(0, review);
        return success(new JsonObject());
    }

    /** ReportAppProblem {AppID, UserId, ProblemList [codes]}: keeps the report. */
    private static String reportProblem(JsonObject q, HttpExchange ex) {
        JsonObject app = findApp(q);
        JsonElement problems = q.get("ProblemList");
        if (app == null || problems == null || !problems.isJsonArray() || problems.getAsJsonArray().size() == 0) {
            return fail("A report needs a known app and at least one problem");
        }
        PROBLEMS.computeIfAbsent(app.get("AppID").getAsString(), k -> new CopyOnWriteArrayList<>()).add(q);
        return success(new JsonObject());
    }

    /** GetOtherApp {Developer, SkipAppID}: the developer's other apps. */
    private static String otherApps(JsonObject q, HttpExchange ex) {
        String developer = str(q, "Developer", "");
        String skip = str(q, "SkipAppID", "");
        JsonArray list = new JsonArray();
        for (JsonElement e : catalog().allApps()) {
            JsonObject app = e.getAsJsonObject();
            if (developer.equals(str(app, "Developer", null)) && !skip.equals(str(app, "AppID", ""))) {
                list.add(app);
            }
        }
        JsonObject data = new JsonObject();
        data.add("AppList", list);
        return success(data);
    }

    /**
     * GetRecommandApp {AppID, CategoryID}: other apps of the app's category (CategoryID, else the
     * category id asked for), else of its type.
     */
    private static String recommendedApps(JsonObject q, HttpExchange ex) {
        String id = str(q, "AppID", "");
        JsonObject self = catalog().app(id);
        String category = self != null ? str(self, "CategoryID", str(q, "CategoryID", "")) : str(q, "CategoryID", "");
        String type = self != null ? str(self, "Type", "") : "";
        JsonArray same = new JsonArray();
        JsonArray sameType = new JsonArray();
        for (JsonElement e : catalog().allApps()) {
            JsonObject app = e.getAsJsonObject();
            if (id.equals(str(app, "AppID", ""))) {
                continue;
            }
            if (category.equals(str(app, "CategoryID", null))) {
                same.add(app);
            } else if (type.equals(str(app, "Type", null))) {
                sameType.add(app);
            }
        }
        JsonObject data = new JsonObject();
        data.add("AppList", same.size() > 0 ? same : sameType);
        return success(data);
    }
}
