/*
 * Stand-in for the app store's own server (the host of R.string.appstore_url_host*), which can't
 * be had. A small HTTP server on 127.0.0.1:18080 that answers the endpoints h5.ServerProtocol
 * builds from the catalog data file beside it (stubs/stubserver/catalog.json), in the JSON shapes
 * ServerProtocol's parsers read. One handler per endpoint: add one with register("Name", h).
 * The test host variant (".../test/Name") is served the same way.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StoreServer {

    public static final int PORT = 18080;

    /** One endpoint: gets the request's query JSON (empty when the body is not JSON). */
    public interface Handler {
        String handle(JsonObject query, HttpExchange exchange) throws IOException;
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static Catalog catalog;

    static {
        register("GetPage", StoreServer::getPage);
        register("GetHotword", StoreServer::getHotword);
        register("GeneralAction", StoreServer::generalAction);
        register("GetCategory", StoreServer::getCategory);
        register("GetObjectListfromCategory", StoreServer::getObjectListFromCategory);
        register("GetSearchResult", StoreServer::getSearchResult);
        register("GetAssociation", StoreServer::getAssociation);
        register("GetMostSearchAppList", StoreServer::getMostSearchAppList);
        InstallEndpoints.register();
        DetailEndpoints.install();
        PushEndpoints.install();
        UserRecords.register();
    }

    /** Serves handler at "/name" (and "/test/name"); a name starting with "/" is a full path. */
    public static void register(String name, Handler handler) {
        HANDLERS.put(name.startsWith("/") ? name : "/" + name, handler);
    }

    public static synchronized Catalog catalog() {
        if (catalog == null) {
            catalog = Catalog.load(new File(System.getProperty("stubserver.catalog", "stubs/stubserver/catalog.json")));
        }
        return catalog;
    }

    /**
     * Starts the server once per process. Other checkouts on this machine use the same port, so
     * a busy port is retried for up to three minutes.
     */
    public static synchronized void start() throws IOException, InterruptedException {
        if (server != null) {
            return;
        }
        catalog();
        long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", StoreServer::dispatch);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "StoreServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/test/")) {
                path = path.substring("/test".length());
            }
            if (path.startsWith("/apk/")) {
                serveApk(ex, path.substring("/apk/".length()));
                return;
            }
            Handler handler = HANDLERS.get(path);
            if (handler == null) {
                send(ex, 404, fail("No such endpoint: " + path));
                return;
            }
            send(ex, 200, handler.handle(readQuery(ex), ex));
        } catch (Exception e) {
            send(ex, 500, fail(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The request body as JSON (the app posts its query JSON as the body). */
    public static JsonObject readQuery(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // not JSON (a multipart upload): the handler reads the exchange itself
        }
        return new JsonObject();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * /apk/NAME: a catalog app's file from stubs/stubserver/apk (made by make-apks.sh), from the
     * offset a "Range: bytes=N-" header asks for; each download from the start counts in the
     * app's DownloadTime.
     */
    private static void serveApk(HttpExchange ex, String name) throws IOException {
        File dir = new File(new File(System.getProperty("stubserver.catalog", "stubs/stubserver/catalog.json"))
                .getAbsoluteFile().getParentFile(), "apk");
        File file = new File(dir, name);
        if (name.contains("/") || !file.isFile()) {
            send(ex, 404, fail("No such file: " + name));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
        if (from >= data.length) {
            send(ex, 416, fail("Range beyond the file"));
            return;
        }
        if (from == 0) {
            catalog().countDownload(name.replaceAll("\\.apk$", ""));
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data, from, data.length - from);
        }
    }

    public static String success(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", "Success");
        o.add("Data", data);
        return o.toString();
    }

    public static String fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", "Fail");
        o.addProperty("ErrorMessage", message);
        return o.toString();
    }

    public static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    public static int num(JsonObject o, String key, int def) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    // ---- endpoints ----

    /**
     * GetPage {PageID, PageInfo {PageNumber (from 0), PageSize}}: the page's items, one page of
     * them, as ObjectList modules (an app id gives a SingleApp, a group an AppGroup); the first
     * page also carries the page's banners and category icons. HaveOtherObject tells if more
     * follow.
     */
    private static String getPage(JsonObject q, HttpExchange ex) {
        String pageId = str(q, "PageID", "");
        JsonObject page = catalog().page(pageId);
        if (page == null) {
            return fail("Unknown page " + pageId);
        }
        JsonObject info = q.has("PageInfo") ? q.getAsJsonObject("PageInfo") : new JsonObject();
        int number = Math.max(0, num(info, "PageNumber", 0));
        int size = Math.max(1, num(info, "PageSize", 10));
        JsonArray items = page.has("Items") ? page.getAsJsonArray("Items") : new JsonArray();
        JsonArray objects = new JsonArray();
        int from = number * size;
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            JsonElement item = items.get(i);
            JsonObject module = new JsonObject();
            JsonObject content = new JsonObject();
            if (item.isJsonPrimitive()) {
                JsonObject app = catalog().app(item.getAsString());
                if (app == null) {
                    continue;
                }
                module.addProperty("Module", "SingleApp");
                content.add("AppInfo", app);
            } else {
                JsonObject group = item.getAsJsonObject();
                module.addProperty("Module", "AppGroup");
                content.addProperty("Title", str(group, "Title", ""));
                content.add("GroupItem", catalog().apps(group.getAsJsonArray("Apps")));
            }
            module.addProperty("Index", i);
            module.add("Content", content);
            objects.add(module);
        }
        JsonObject data = new JsonObject();
        if (number == 0) {
            for (String key : new String[] {"Banner", "CategoryArea"}) {
                if (page.has(key)) {
                    data.add(key, page.get(key));
                }
            }
        }
        // after the banners and icons: the app reads the modules in this order
        data.add("ObjectList", objects);
        data.addProperty("HaveOtherObject", from + size < items.size());
        return success(data);
    }

    /** GetHotword {PageID}: the catalog's hot words (a page's own list when it has one). */
    private static String getHotword(JsonObject q, HttpExchange ex) {
        JsonObject data = new JsonObject();
        data.add("HotWordList", catalog().hotwords(str(q, "PageID", null)));
        return success(data);
    }

    /** GeneralAction {ActionName}: that action's settings from the catalog. */
    private static String generalAction(JsonObject q, HttpExchange ex) {
        String name = str(q, "ActionName", "");
        JsonObject action = catalog().action(name);
        if (action == null) {
            return fail("Unknown action " + name);
        }
        return success(action);
    }

    /** GetCategory {PageID}: the categories (with their sub-categories) of a category page. */
    private static String getCategory(JsonObject q, HttpExchange ex) {
        JsonArray list = catalog().categories(str(q, "PageID", ""));
        if (list == null) {
            return fail("Unknown category page " + str(q, "PageID", ""));
        }
        JsonObject data = new JsonObject();
        data.add("CategoryList", list);
        return success(data);
    }

    /**
     * GetObjectListfromCategory {CategoryID, SubCategoryID, PageInfo}: one page of the apps of the
     * sub-category (of all the category's sub-categories when none is given).
     */
    private static String getObjectListFromCategory(JsonObject q, HttpExchange ex) {
        String categoryId = str(q, "CategoryID", "");
        String subId = str(q, "SubCategoryID", "");
        java.util.Set<String> subs = catalog().subCategories(categoryId);
        if (subs.isEmpty() && !subId.isEmpty() && catalog().isSubCategory(subId)) {
            subs.add(subId);
        }
        if (subs.isEmpty() || (!subId.isEmpty() && !subs.contains(subId))) {
            return fail("Unknown category " + categoryId + "/" + subId);
        }
        JsonArray matches = new JsonArray();
        for (JsonElement e : catalog().allApps()) {
            String appCategory = str(e.getAsJsonObject(), "CategoryID", "");
            if (subId.isEmpty() ? subs.contains(appCategory) : subId.equals(appCategory)) {
                matches.add(e);
            }
        }
        return pagedApps(q, matches, "AppList");
    }

    /** One page (PageInfo, 10 by default) of apps under key, with HaveOtherObject. */
    private static String pagedApps(JsonObject q, JsonArray apps, String key) {
        JsonObject info = q.has("PageInfo") ? q.getAsJsonObject("PageInfo") : new JsonObject();
        int number = Math.max(0, num(info, "PageNumber", 0));
        int size = Math.max(1, num(info, "PageSize", 10));
        JsonArray page = new JsonArray();
        for (int i = number * size; i < Math.min(apps.size(), (number + 1) * size); i++) {
            page.add(apps.get(i));
        }
        JsonObject data = new JsonObject();
        data.add(key, page);
        data.addProperty("HaveOtherObject", (number + 1) * size < apps.size());
        return success(data);
    }

    /** GetSearchResult {SearchText}: the apps whose name, keywords or description hold the text. */
    private static String getSearchResult(JsonObject q, HttpExchange ex) {
        JsonObject data = new JsonObject();
        data.add("ResultAppList", catalog().search(str(q, "SearchText", ""), false));
        return success(data);
    }

    /**
     * GetAssociation {SearchText}: suggestions while typing, the apps whose name holds the text
     * (their names are the suggested words) and the best three of them as recommended apps.
     */
    private static String getAssociation(JsonObject q, HttpExchange ex) {
        JsonArray byName = catalog().search(str(q, "SearchText", ""), true);
        JsonArray recommended = new JsonArray();
        for (int i = 0; i < Math.min(3, byName.size()); i++) {
            recommended.add(byName.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("AssociationWordListV2", byName);
        data.add("RecommandAppList", recommended);
        return success(data);
    }

    /**
     * GetMostSearchAppList {PageID}: the most downloaded apps (the first eight) and, as keywords,
     * the catalog's hot words (as text and, for the newer format, as the apps they name).
     */
    private static String getMostSearchAppList(JsonObject q, HttpExchange ex) {
        java.util.List<JsonObject> apps = new java.util.ArrayList<>();
        for (JsonElement e : catalog().allApps()) {
            apps.add(e.getAsJsonObject());
        }
        apps.sort((a, b) -> Integer.compare(num(b, "DownloadTime", 0), num(a, "DownloadTime", 0)));
        JsonArray most = new JsonArray();
        for (int i = 0; i < Math.min(8, apps.size()); i++) {
            most.add(apps.get(i));
        }
        JsonArray words = new JsonArray();
        JsonArray wordApps = new JsonArray();
        for (JsonElement w : catalog().hotwords(null)) {
            String text = str(w.getAsJsonObject(), "Text", "");
            words.add(text);
            JsonArray found = catalog().search(text, false);
            if (found.size() > 0) {
                wordApps.add(found.get(0));
            }
        }
        JsonObject data = new JsonObject();
        data.add("MostSearchAppList", most);
        data.add("RecommandKeywordList", words);
        data.add("RecommandKeywordListV2", wordApps);
        return success(data);
    }

    /** The catalog data file, read once. */
    public static class Catalog {
        public final JsonObject root;
        private final Map<String, JsonObject> apps = new ConcurrentHashMap<>();

        Catalog(JsonObject root) {
            this.root = root;
            for (JsonElement e : root.getAsJsonArray("apps")) {
                JsonObject app = e.getAsJsonObject();
                apps.put(app.get("AppID").getAsString(), app);
            }
        }

        static Catalog load(File file) {
            try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                return new Catalog(JsonParser.parseReader(r).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("catalog " + file.getAbsolutePath(), e);
            }
        }

        /** All apps, in catalog order. */
        public JsonArray allApps() {
            return root.getAsJsonArray("apps").deepCopy();
        }

        /** A copy of the app with this AppID (or package name), or null. */
        public JsonObject app(String idOrPackage) {
            JsonObject app = apps.get(idOrPackage);
            if (app == null) {
                for (JsonObject a : apps.values()) {
                    if (idOrPackage.equals(str(a, "PackageName", null))) {
                        app = a;
                    }
                }
            }
            return app == null ? null : app.deepCopy();
        }

        /** Counts one download in the DownloadTime of the app with this package name. */
        public synchronized void countDownload(String pkg) {
            for (JsonObject a : apps.values()) {
                if (pkg.equals(str(a, "PackageName", null))) {
                    a.addProperty("DownloadTime", String.valueOf(num(a, "DownloadTime", 0) + 1));
                }
            }
        }

        public JsonArray apps(JsonArray ids) {
            JsonArray out = new JsonArray();
            for (JsonElement id : ids) {
                JsonObject app = app(id.getAsString());
                if (app != null) {
                    out.add(app);
                }
            }
            return out;
        }

        public JsonObject page(String id) {
            JsonObject pages = root.getAsJsonObject("pages");
            return pages.has(id) ? pages.getAsJsonObject(id) : null;
        }

        public JsonArray hotwords(String pageId) {
            JsonObject page = pageId == null ? null : page(pageId);
            if (page != null && page.has("HotWordList")) {
                return page.getAsJsonArray("HotWordList");
            }
            return root.getAsJsonArray("hotwords");
        }

        /** The categories of a category page, or null for an unknown page. */
        public JsonArray categories(String pageId) {
            JsonObject all = root.getAsJsonObject("categories");
            return all.has(pageId) ? all.getAsJsonArray(pageId).deepCopy() : null;
        }

        /** The sub-category ids of a category (empty when unknown). */
        public java.util.Set<String> subCategories(String categoryId) {
            java.util.Set<String> subs = new java.util.HashSet<>();
            for (Map.Entry<String, JsonElement> page : root.getAsJsonObject("categories").entrySet()) {
                for (JsonElement c : page.getValue().getAsJsonArray()) {
                    JsonObject category = c.getAsJsonObject();
                    if (categoryId.equals(str(category, "CategoryID", null)) && category.has("SubCategoryList")) {
                        for (JsonElement sub : category.getAsJsonArray("SubCategoryList")) {
                            subs.add(str(sub.getAsJsonObject(), "SubCategoryID", ""));
                        }
                    }
                }
            }
            return subs;
        }

        public boolean isSubCategory(String subId) {
            for (Map.Entry<String, JsonElement> page : root.getAsJsonObject("categories").entrySet()) {
                for (JsonElement c : page.getValue().getAsJsonArray()) {
                    if (subCategories(str(c.getAsJsonObject(), "CategoryID", "")).contains(subId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Apps matching a keyword (case-insensitive): by name only, or by name, keywords and
         * description; name matches first. An empty keyword matches nothing.
         */
        public JsonArray search(String keyword, boolean nameOnly) {
            JsonArray first = new JsonArray();
            JsonArray rest = new JsonArray();
            String k = keyword == null ? "" : keyword.trim().toLowerCase(java.util.Locale.ROOT);
            if (k.isEmpty()) {
                return first;
            }
            for (JsonElement e : allApps()) {
                JsonObject app = e.getAsJsonObject();
                if (str(app, "Name", "").toLowerCase(java.util.Locale.ROOT).contains(k)) {
                    first.add(app);
                } else if (!nameOnly && (hasKeyword(app, k)
                        || str(app, "Description", "").toLowerCase(java.util.Locale.ROOT).contains(k))) {
                    rest.add(app);
                }
            }
            first.addAll(rest);
            return first;
        }

        private static boolean hasKeyword(JsonObject app, String k) {
            if (app.has("Keywords")) {
                for (JsonElement word : app.getAsJsonArray("Keywords")) {
                    if (word.getAsString().toLowerCase(java.util.Locale.ROOT).startsWith(k)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public JsonObject action(String name) {
            JsonObject actions = root.getAsJsonObject("actions");
            return actions.has(name) ? actions.getAsJsonObject(name) : null;
        }
    }
}
