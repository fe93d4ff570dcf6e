/*
 * Stand-in for the account app's sign-in server (R.string.WebServiceBaseUri and
 * R.string.web_api_domain_default_uri point at it): a small HTTP server on 127.0.0.1:18081 that
 * answers the web API paths of WebServiceUtils in the JSON shapes the Volley.Data beans read, and
 * keeps in memory the accounts, passwords, access codes, tokens and profiles it is sent. Errors
 * come as HTTP 400/401 with {"error", "error_description"}, the body FihVolleyError reads.
 * The SMS it "sends" lands in an inbox that GET /stub/sms?phone=<region-local> reads, in place
 * of the phone that would receive it. It also keeps uploaded profile photos (served back under
 * /photos/), the WeChat / QQ bindings of the 3rdAuth paths, and answers the older JSON API of
 * HttpAPI (Describe, SecureTicket/Issue, AccountLink/Refresh) with the video-service links that
 * the linked service's side sets through /api/AccountLink/Bind with the ticket it was handed, and
 * from those links the device's service rights and service tokens (Device/ListServiceRights,
 * Device/GetServiceToken) that AIDLService reads.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AccountServer {

    public static final int PORT = 18081;
    /** Client credentials the server accepts as Basic authorization (the app's and the store's). */
    private static final Map<String, String> CLIENTS = Map.of(
            "account-stub-client", "account-stub-client-secret",
            "appstore", "appstore-local-secret");
    private static final long TOKEN_SECONDS = 3600;
    private static final long CODE_MILLIS = 10 * 60 * 1000;

    /** One answer: HTTP status and JSON body. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Handler {
        Reply handle(JsonObject body, HttpExchange exchange);
    }

    static final class Account {
        String username;
        String password;
        String phone;
        JsonObject profile = new JsonObject();
    }

    static final class Task {
        String phone;
        String code;
        long issued;
        boolean verified;
    }

    private static HttpServer server;
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> INBOX = new ConcurrentHashMap<>();

    static {
        HANDLERS.put("/api/v1/Registry/GrantAccountBySms", AccountServer::grantAccountBySms);
        HANDLERS.put("/api/v1/Registry/VerifyAccessCode", AccountServer::verifyAccessCode);
        HANDLERS.put("/api/v2/Registry/ActivateAccount", AccountServer::activateAccount);
        HANDLERS.put("/api/v1/Auth/GrantToken", AccountServer::grantToken);
        HANDLERS.put("/api/v1/Auth/ExchangeToken", AccountServer::exchangeToken);
        HANDLERS.put("/api/v1/Auth/Logout", AccountServer::logout);
        HANDLERS.put("/api/v1/User/GetDetailProfile", AccountServer::getDetailProfile);
        HANDLERS.put("/api/v1/User/UpdateProfile", AccountServer::updateProfile);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("account server on http://127.0.0.1:" + PORT);
    }

    /** Binds the port, waiting while another run of the tests holds it. */
    public static synchronized void start() throws IOException, InterruptedException {
        if (server != null) {
            return;
        }
        long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", AccountServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        ACCOUNTS.clear();
        GRANTS.clear();
        QUESTIONS.clear();
        TASKS.clear();
        TOKENS.clear();
        INBOX.clear();
        PHOTOS.clear();
        BINDINGS.clear();
        THIRD_TASKS.clear();
        TICKETS.clear();
        LINKS.clear();
        LINKED_FROM.clear();
    }

    /** Adds an account, as one made earlier through the registry would be. */
    public static void addAccount(String region, String local, String password) {
        Account account = new Account();
        account.phone = region + "-" + local;
        account.username = "+" + region + local;
        account.password = password;
        account.profile.addProperty("display_name", "");
        ACCOUNTS.put(account.username, account);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/v1/User/UploadPicture")) {
                reply = uploadPicture(exchange);
            } else if (path.startsWith("/photos/")) {
                servePhoto(exchange, path.substring(8));
                return;
            } else if (path.equals("/stub/sms")) {
                String query = exchange.getRequestURI().getQuery();
                String phone = query == null ? "" : query.replaceFirst("^phone=", "");
                String code = INBOX.get(phone);
                reply = code == null ? error(404, "not_found", "no SMS") : ok(obj("code", code));
            } else {
                Handler handler = HANDLERS.get(path);
                JsonObject body = readBody(exchange.getRequestBody());
                reply = handler == null ? error(404, "not_found", path) : handler.handle(body, exchange);
            }
        } catch (RuntimeException e) {
            reply = error(400, "ParameterError", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Registry: region_code/local_code -> an access task and an SMS with its code

    private static Reply grantAccountBySms(JsonObject body, HttpExchange exchange) {
        String region = str(body, "region_code");
        String local = str(body, "local_code");
        if (!region.matches("\\d{1,4}") || !local.matches("\\d{4,15}")) {
            return error(400, "invalid_phone_number_format", "Wrong phone number format.");
        }
        if (ACCOUNTS.containsKey("+" + region + local)) {
            return error(400, "account_conflicated", "This account already exists.");
        }
        Task task = new Task();
        task.phone = region + "-" + local;
        task.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        task.issued = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        TASKS.put(id, task);
        INBOX.put(task.phone, task.code);
        return ok(obj("access_task_id", id));
    }

    private static Reply verifyAccessCode(JsonObject body, HttpExchange exchange) {
        Task task = TASKS.get(str(body, "access_task_id"));
        if (task == null) {
            return error(400, "invalid_access_code", "Unknown access task.");
        }
        if (System.currentTimeMillis() - task.issued > CODE_MILLIS) {
            return error(400, "access_code_expired", "The verification code has expired.");
        }
        if (!task.code.equals(str(body, "access_code"))) {
            return error(400, "invalid_access_code", "Wrong verification code.");
        }
        task.verified = true;
        return ok(new JsonObject());
    }

    private static Reply activateAccount(JsonObject body, HttpExchange exchange) {
        if (client(exchange) == null) {
            return error(401, "invalid_client", "Unknown client.");
        }
        Task task = TASKS.get(str(body, "access_task_id"));
        if (task == null || !task.verified) {
            return error(400, "invalid_access_code", "The phone number is not verified.");
        }
        String password = str(body, "password");
        if (password.isEmpty()) {
            return error(400, "password_complexity_not_meet_rules", "Enter a password.");
        }
        String[] parts = task.phone.split("-");
        if (ACCOUNTS.containsKey("+" + parts[0] + parts[1])) {
            return error(400, "account_conflicated", "This account already exists.");
        }
        addAccount(parts[0], parts[1], password);
        TASKS.values().remove(task);
        return ok(new JsonObject());
    }

    // Auth: password grant, exchange of the user's token for a client, logout

    private static Reply grantToken(JsonObject body, HttpExchange exchange) {
        if (client(exchange) == null) {
            return error(401, "invalid_client", "Unknown client.");
        }
        Account account = ACCOUNTS.get(str(body, "username"));
        if (account == null) {
            return error(400, "account_not_found", "This account does not exist.");
        }
        if (!account.password.equals(str(body, "password"))) {
            return error(400, "invalid_password", "Wrong account or password.");
        }
        return ok(issueToken(account, str(body, "scope")));
    }

    private static Reply exchangeToken(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        String clientAuth = str(body, "client_auth");
        String[] idSecret = decodeBasic(clientAuth.replaceFirst("^Basic ", ""));
        if (idSecret == null || !idSecret[1].equals(CLIENTS.get(idSecret[0]))) {
            return error(400, "invalid_client", "Unknown client.");
        }
        return ok(issueToken(account, str(body, "scope")));
    }

    private static Reply logout(JsonObject body, HttpExchange exchange) {
        String token = bearerToken(exchange);
        if (token == null || TOKENS.remove(token) == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        return ok(new JsonObject());
    }

    // User: the profile of the token's account

    private static Reply getDetailProfile(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        JsonObject profile = account.profile.deepCopy();
        profile.addProperty("id", account.phone);
        profile.addProperty("account", account.username);
        JsonArray phones = new JsonArray();
        phones.add(account.phone);
        profile.add("phones", phones);
        if (!profile.has("has_question")) {
            profile.addProperty("has_question", false);
        }
        profile.add("3rd_accounts", thirdAccounts(account.username));
        return ok(profile);
    }

    private static Reply updateProfile(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        for (String key : new String[] {"display_name", "gender", "birthday", "email", "address"}) {
            if (body.has(key)) {
                account.profile.addProperty(key, str(body, key));
            }
        }
        return ok(new JsonObject());
    }

    // User photo (multipart upload, served back under /photos/), the 3rdAuth paths with the
    // bindings they keep (service type and user id -> account), and the older JSON API of
    // HttpAPI ({"Status", "Data"}): Describe, SecureTicket/Issue, AccountLink/Refresh. A linked
    // service (the video app's server) binds or unbinds its open id with the ticket the account
    // app handed it, through /api/AccountLink/Bind.

    static final class ThirdTask {
        String serviceType;
        String userId;
        String phone;
        String code;
        long issued;
        boolean verified;
    }

    private static final Map<String, byte[]> PHOTOS = new ConcurrentHashMap<>();
    private static final Map<String, String> BINDINGS = new ConcurrentHashMap<>();   // type/id -> username
    private static final Map<String, ThirdTask> THIRD_TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();  // challenge -> username, fingerprint, event (PSN)
    private static final Map<String, String> LINKS = new ConcurrentHashMap<>();      // username -> open id
    private static final Map<String, String> LINKED_FROM = new ConcurrentHashMap<>(); // username -> PSN of the link's ticket

    static {
        HANDLERS.put("/api/v1/User/DeletePicture", AccountServer::deletePicture);
        HANDLERS.put("/api/v1/3rdAuth/GrantToken", AccountServer::thirdGrantToken);
        HANDLERS.put("/api/v1/3rdAuth/GrantAccountBySms", AccountServer::thirdGrantAccountBySms);
        HANDLERS.put("/api/v1/3rdAuth/VerifyAccessCode", AccountServer::thirdVerifyAccessCode);
        HANDLERS.put("/api/v1/3rdAuth/BindAndGrantToken", AccountServer::thirdBindAndGrantToken);
        HANDLERS.put("/api/v1/3rdAuth/ActivateAndGrantToken", AccountServer::thirdActivateAndGrantToken);
        HANDLERS.put("/api/v1/3rdAuth/BindAccount", AccountServer::thirdBindAccount);
        HANDLERS.put("/api/v1/3rdAuth/UnbindAccount", AccountServer::thirdUnbindAccount);
        HANDLERS.put("/api/v1/Account/Describe", AccountServer::describe);
        HANDLERS.put("/api/SecureTicket/Issue", AccountServer::issueTicket);
        HANDLERS.put("/api/AccountLink/Refresh", AccountServer::refreshLink);
        HANDLERS.put("/api/AccountLink/Bind", AccountServer::bindLink);
        HANDLERS.put("/api/Device/ListServiceRights", AccountServer::listServiceRights);
        HANDLERS.put("/api/Device/GetServiceToken", AccountServer::getServiceToken);
    }

    /** The linked video-service open id of the account with this username, or null. */
    public static String linkedOpenId(String username) {
        return LINKS.get(username);
    }

    /** Service types ("wechat", "qq") bound to the account with this username. */
    public static java.util.List<String> bindingsOf(String username) {
        java.util.List<String> types = new java.util.ArrayList<>();
        for (Map.Entry<String, String> b : BINDINGS.entrySet()) {
            if (b.getValue().equals(username)) {
                types.add(b.getKey().substring(0, b.getKey().indexOf('/')));
            }
        }
        return types;
    }

    private static Reply uploadPicture(HttpExchange exchange) throws IOException {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return error(400, "upload_user_picture_fail", "Not a multipart upload.");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] image = filePart(body, ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
        if (image == null || image.length == 0) {
            return error(400, "upload_user_picture_fail", "No picture in the upload.");
        }
        String id = UUID.randomUUID().toString();
        PHOTOS.put(id, image);
        String url = "http://127.0.0.1:" + PORT + "/photos/" + id;
        account.profile.addProperty("picture_url", url);
        return ok(obj("picture_url", url));
    }

    /** The content of the first part with a filename, between its headers and the next boundary. */
    private static byte[] filePart(byte[] body, byte[] boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String mark = new String(boundary, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("filename=");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + mark, start + 4);
        return end < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, end);
    }

    private static Reply deletePicture(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        if (!account.profile.has("picture_url")) {
            return error(400, "delete_user_picture_fail", "There is no picture.");
        }
        String url = account.profile.remove("picture_url").getAsString();
        PHOTOS.remove(url.substring(url.lastIndexOf('/') + 1));
        return ok(new JsonObject());
    }

    private static void servePhoto(HttpExchange exchange, String id) throws IOException {
        byte[] image = PHOTOS.get(id);
        if (image == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    private static String bindingKey(String serviceType, String userId) {
        return serviceType.toLowerCase(java.util.Locale.ROOT) + "/" + userId;
    }

    /** A WeChat token must be one the WeChat API issued for that openid. */
    private static boolean thirdPartyTokenValid(String serviceType, String userId, String token) {
        if (userId.isEmpty() || token.isEmpty()) {
            return false;
        }
        return !"wechat".equalsIgnoreCase(serviceType) || userId.equals(WeChat.openIdOfToken(token));
    }

    private static Reply thirdGrantToken(JsonObject body, HttpExchange exchange) {
        if (client(exchange) == null) {
            return error(401, "invalid_client", "Unknown client.");
        }
        String type = str(body, "service_type");
        String userId = str(body, "user_id");
        if (!thirdPartyTokenValid(type, userId, str(body, "access_token"))) {
            return error(400, "invalid_grant", "The " + type + " sign-in is not valid.");
        }
        String username = BINDINGS.get(bindingKey(type, userId));
        JsonObject reply;
        if (username != null && ACCOUNTS.containsKey(username)) {
            reply = issueToken(ACCOUNTS.get(username), str(body, "scope"));
            reply.addProperty("has_account", true);
        } else {
            ThirdTask task = new ThirdTask();
            task.serviceType = type;
            task.userId = userId;
            String id = UUID.randomUUID().toString();
            THIRD_TASKS.put(id, task);
            reply = obj("access_task_id", id);
            reply.addProperty("has_account", false);
        }
        return ok(reply);
    }

    private static Reply thirdGrantAccountBySms(JsonObject body, HttpExchange exchange) {
        if (client(exchange) == null) {
            return error(401, "invalid_client", "Unknown client.");
        }
        ThirdTask task = THIRD_TASKS.get(str(body, "access_task_id"));
        if (task == null) {
            return error(400, "invalid_request", "Unknown access task.");
        }
        String region = str(body, "region_code");
        String local = str(body, "local_code");
        if (!region.matches("\\d{1,4}") || !local.matches("\\d{4,15}")) {
            return error(400, "phone_not_found", "Wrong phone number format.");
        }
        task.phone = region + "-" + local;
        task.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        task.issued = System.currentTimeMillis();
        task.verified = false;
        INBOX.put(task.phone, task.code);
        JsonObject reply = obj("access_task_id", str(body, "access_task_id"));
        reply.addProperty("has_account", ACCOUNTS.containsKey("+" + region + local));
        return ok(reply);
    }

    private static Reply thirdVerifyAccessCode(JsonObject body, HttpExchange exchange) {
        ThirdTask task = THIRD_TASKS.get(str(body, "access_task_id"));
        if (task == null || task.code == null) {
            return error(400, "invalid_access_code", "Unknown access task.");
        }
        if (System.currentTimeMillis() - task.issued > CODE_MILLIS) {
            return error(400, "access_code_expired", "The verification code has expired.");
        }
        if (!task.code.equals(str(body, "access_code"))) {
            return error(400, "invalid_access_code", "Wrong verification code.");
        }
        task.verified = true;
        return ok(new JsonObject());
    }

    private static Reply thirdBindAndGrantToken(JsonObject body, HttpExchange exchange) {
        ThirdTask task = THIRD_TASKS.get(str(body, "access_task_id"));
        if (task == null || !task.verified) {
            return error(400, "invalid_access_code", "The phone number is not verified.");
        }
        String[] parts = task.phone.split("-");
        Account account = ACCOUNTS.get("+" + parts[0] + parts[1]);
        if (account == null) {
            return error(400, "account_not_found", "This account does not exist.");
        }
        if (!account.password.equals(str(body, "password"))) {
            return error(400, "invalid_password", "Wrong account or password.");
        }
        return grantBound(task, account);
    }

    private static Reply thirdActivateAndGrantToken(JsonObject body, HttpExchange exchange) {
        if (client(exchange) == null) {
            return error(401, "invalid_client", "Unknown client.");
        }
        ThirdTask task = THIRD_TASKS.get(str(body, "access_task_id"));
        if (task == null || !task.verified) {
            return error(400, "invalid_access_code", "The phone number is not verified.");
        }
        String password = str(body, "password");
        if (password.isEmpty()) {
            return error(400, "password_complexity_not_meet_rules", "Enter a password.");
        }
        String[] parts = task.phone.split("-");
        if (ACCOUNTS.containsKey("+" + parts[0] + parts[1])) {
            return error(400, "account_conflicated", "This account already exists.");
        }
        addAccount(parts[0], parts[1], password);
        return grantBound(task, ACCOUNTS.get("+" + parts[0] + parts[1]));
    }

    private static Reply grantBound(ThirdTask task, Account account) {
        BINDINGS.put(bindingKey(task.serviceType, task.userId), account.username);
        THIRD_TASKS.values().remove(task);
        return ok(issueToken(account, ""));
    }

    private static Reply thirdBindAccount(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        String type = str(body, "service_type");
        String userId = str(body, "user_id");
        if (!thirdPartyTokenValid(type, userId, str(body, "access_token"))) {
            return error(400, "invalid_grant", "The " + type + " sign-in is not valid.");
        }
        String owner = BINDINGS.get(bindingKey(type, userId));
        if (owner != null && !owner.equals(account.username)) {
            return error(400, "account_conflicated", "This " + type + " account is bound to another account.");
        }
        BINDINGS.entrySet().removeIf(b -> b.getValue().equals(account.username)
                && b.getKey().startsWith(type.toLowerCase(java.util.Locale.ROOT) + "/"));
        BINDINGS.put(bindingKey(type, userId), account.username);
        return ok(new JsonObject());
    }

    private static Reply thirdUnbindAccount(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        String prefix = str(body, "service_type").toLowerCase(java.util.Locale.ROOT) + "/";
        if (!BINDINGS.entrySet().removeIf(b -> b.getValue().equals(account.username)
                && b.getKey().startsWith(prefix))) {
            return error(400, "account_not_found", "No such linked account.");
        }
        return ok(new JsonObject());
    }

    private static JsonArray thirdAccounts(String username) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> b : BINDINGS.entrySet()) {
            if (b.getValue().equals(username)) {
                int slash = b.getKey().indexOf('/');
                JsonObject bean = obj("service_type", b.getKey().substring(0, slash));
                bean.addProperty("display_id", b.getKey().substring(slash + 1));
                list.add(bean);
            }
        }
        return list;
    }

    // older JSON API: {"Status": "Ok" | error, "Data": {...}}

    private static Account legacyAccount(JsonObject body) {
        String username = TOKENS.get(str(body, "AccessToken"));
        return username == null ? null : ACCOUNTS.get(username);
    }

    private static Reply legacy(String status, JsonObject data) {
        JsonObject reply = obj("Status", status);
        reply.add("Data", data);
        return ok(reply);
    }

    private static Reply describe(JsonObject body, HttpExchange exchange) {
        Account account = legacyAccount(body);
        if (account == null) {
            return legacy("InvalidToken", null);
        }
        JsonObject data = obj("UID", uid(account));
        data.addProperty("Account", account.username);
        return legacy("Ok", data);
    }

    private static String uid(Account account) {
        return UUID.nameUUIDFromBytes(account.username.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static Reply issueTicket(JsonObject body, HttpExchange exchange) {
        Account account = legacyAccount(body);
        if (account == null) {
            return legacy("InvalidToken", null);
        }
        JsonObject items = body.has("Items") && body.get("Items").isJsonObject()
                ? body.getAsJsonObject("Items") : new JsonObject();
        if (!uid(account).equals(str(items, "UID"))) {
            return legacy("SecureTicketVerifyFail", null);
        }
        String challenge = UUID.randomUUID().toString();
        String fingerprint = UUID.nameUUIDFromBytes((challenge + ":" + str(body, "Event"))
                .getBytes(StandardCharsets.UTF_8)).toString();
        TICKETS.put(challenge, new String[] {account.username, fingerprint, str(body, "Event")});
        JsonObject data = obj("ChallengeToken", challenge);
        data.addProperty("Fingerprint", fingerprint);
        return legacy("Ok", data);
    }

    private static Reply refreshLink(JsonObject body, HttpExchange exchange) {
        Account account = legacyAccount(body);
        if (account == null) {
            return legacy("InvalidToken", null);
        }
        String openId = LINKS.get(account.username);
        return legacy("Ok", openId == null ? new JsonObject() : obj("OpenId", openId));
    }

    private static Reply bindLink(JsonObject body, HttpExchange exchange) {
        String[] ticket = TICKETS.remove(str(body, "ChallengeToken"));
        if (ticket == null || !ticket[1].equals(str(body, "Fingerprint"))) {
            return legacy("SecureTicketVerifyFail", null);
        }
        String username = ticket[0];
        if ("disconnect".equals(str(body, "Action"))) {
            LINKS.remove(username);
            LINKED_FROM.remove(username);
        } else if (str(body, "OpenId").isEmpty()) {
            return legacy("ParameterError", null);
        } else {
            LINKS.put(username, str(body, "OpenId"));
            LINKED_FROM.put(username, ticket[2]);
        }
        return legacy("Ok", new JsonObject());
    }

    // Device service rights: the linked video service is a right of the device (its PSN, the
    // Event of the ticket the link was made with); its service token goes to the account's token.

    private static final String VIDEO_SERVICE = "iQIYI";
    private static final String VIDEO_SERVICE_ID =
            UUID.nameUUIDFromBytes(VIDEO_SERVICE.getBytes(StandardCharsets.UTF_8)).toString();

    private static JsonObject serviceFilter(JsonObject body) {
        return body.has("ServiceFilter") && body.get("ServiceFilter").isJsonObject()
                ? body.getAsJsonObject("ServiceFilter") : new JsonObject();
    }

    private static Reply services(JsonObject service) {
        JsonArray services = new JsonArray();
        services.add(service);
        JsonObject data = new JsonObject();
        data.add("Services", services);
        return legacy("Ok", data);
    }

    private static Reply listServiceRights(JsonObject body, HttpExchange exchange) {
        String psn = str(body, "PSN");
        String username = null;
        for (Map.Entry<String, String> link : LINKED_FROM.entrySet()) {
            if (link.getValue().equals(psn) && LINKS.containsKey(link.getKey())) {
                username = link.getKey();
            }
        }
        if (username == null || !VIDEO_SERVICE.equals(str(serviceFilter(body), "ServiceType"))) {
            return legacy("ServiceNotFound", null);
        }
        JsonObject service = obj("ServiceType", VIDEO_SERVICE);
        service.addProperty("ServiceId", VIDEO_SERVICE_ID);
        service.addProperty("Occupied", false);
        service.add("Settings", obj("OpenId", LINKS.get(username)));
        return services(service);
    }

    private static Reply getServiceToken(JsonObject body, HttpExchange exchange) {
        Account account = legacyAccount(body);
        if (account == null) {
            return legacy("InvalidToken", null);
        }
        JsonObject filter = serviceFilter(body);
        if (!LINKS.containsKey(account.username) || !str(body, "PSN").equals(LINKED_FROM.get(account.username))
                || !VIDEO_SERVICE_ID.equals(str(filter, "Key")) || !VIDEO_SERVICE.equals(str(filter, "Value"))) {
            return legacy("ServiceNotFound", null);
        }
        JsonObject service = obj("ServiceType", VIDEO_SERVICE);
        service.addProperty("PSN", str(body, "PSN"));
        service.addProperty("Type", str(body, "Type"));
        service.addProperty("Token", UUID.randomUUID().toString());
        return services(service);
    }

    // helpers

    private static JsonObject issueToken(Account account, String scope) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, account.username);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("refresh_token", UUID.randomUUID().toString());
        reply.addProperty("expires_in", TOKEN_SECONDS);
        reply.addProperty("scope", scope);
        return reply;
    }

    private static String client(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] idSecret = decodeBasic(auth.substring(6));
        return idSecret != null && idSecret[1].equals(CLIENTS.get(idSecret[0])) ? idSecret[0] : null;
    }

    private static String[] decodeBasic(String value) {
        try {
            String text = new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
            int colon = text.indexOf(':');
            return colon < 0 ? null : new String[] {text.substring(0, colon), text.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String bearerToken(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    private static Account bearer(HttpExchange exchange) {
        String token = bearerToken(exchange);
        String username = token == null ? null : TOKENS.get(token);
        return username == null ? null : ACCOUNTS.get(username);
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        String text = out.toString(StandardCharsets.UTF_8).trim();
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, GSON.toJson(body));
    }

    private static Reply error(int status, String error, String description) {
        JsonObject o = obj("error", error);
        o.addProperty("error_description", description);
        return new Reply(status, GSON.toJson(o));
    }

    // Reset (forgotten password) and Security (password, security question, phone number)

    /** A step the account has passed: a password or answer checked, or an SMS code sent to a phone. */
    static final class Grant {
        String username;
        String kind;      // "reset", "security", "question", "phone"
        String phone;     // region-local, for a code sent by SMS
        String code;
        long issued = System.currentTimeMillis();
        boolean verified;
    }

    private static final Map<String, Grant> GRANTS = new ConcurrentHashMap<>();
    private static final Map<String, String[]> QUESTIONS = new ConcurrentHashMap<>(); // username -> id, question, answer
    private static final String[][] PREDEFINED_QUESTIONS = {
            {"1", "What was the name of your first school?"},
            {"2", "In which city were you born?"},
            {"3", "What was the name of your first pet?"}};

    static {
        HANDLERS.put("/api/v1/Reset/GetFactorByAccount", AccountServer::resetGetFactorByAccount);
        HANDLERS.put("/api/v1/Reset/GetFactorByQuestion", AccountServer::resetGetFactorByQuestion);
        HANDLERS.put("/api/v1/Reset/GrantPasswordBySms", AccountServer::resetGrantPasswordBySms);
        HANDLERS.put("/api/v1/Reset/VerifyAccessCode", AccountServer::verifyGrantCode);
        HANDLERS.put("/api/v1/Reset/ResetPassword", AccountServer::resetPassword);
        HANDLERS.put("/api/v1/Security/UpdatePassword", AccountServer::updatePassword);
        HANDLERS.put("/api/v1/Security/GrantSecurityByQuestion", AccountServer::grantSecurityByQuestion);
        HANDLERS.put("/api/v1/Security/GrantSecurityBySecret", (body, exchange) -> grantBySecret(body, exchange, "security"));
        HANDLERS.put("/api/v1/Security/GrantPhoneBySms", AccountServer::grantPhoneBySms);
        HANDLERS.put("/api/v1/Security/ModifyPhone", AccountServer::modifyPhone);
        HANDLERS.put("/api/v1/Security/GrantQuestionByQuestion", AccountServer::grantQuestionByQuestion);
        HANDLERS.put("/api/v1/Security/GrantQuestionBySecret", (body, exchange) -> grantBySecret(body, exchange, "question"));
        HANDLERS.put("/api/v1/Security/GrantQuestionBySms", AccountServer::grantQuestionBySms);
        HANDLERS.put("/api/v1/Security/VerifyAccessCode", AccountServer::verifyGrantCode);
        HANDLERS.put("/api/v1/Security/GetQuestion", AccountServer::getQuestion);
        HANDLERS.put("/api/v1/Security/GetPredefinedQuestions", AccountServer::getPredefinedQuestions);
        HANDLERS.put("/api/v1/Security/UpdateQuestion", AccountServer::updateQuestion);
    }

    /** Sets the account's security question, as one set earlier through UpdateQuestion would be. */
    public static void addQuestion(String region, String local, String question, String answer) {
        QUESTIONS.put("+" + region + local, new String[] {"0", question, answer});
        ACCOUNTS.get("+" + region + local).profile.addProperty("has_question", true);
    }

    /** The account's security question as the server keeps it, or null; tests read it back. */
    public static String question(String username) {
        String[] question = QUESTIONS.get(username);
        return question == null ? null : question[1];
    }

    /** The phone the account answers to ("region-local"), or null for an unknown user name. */
    public static String phone(String username) {
        Account account = ACCOUNTS.get(username);
        return account == null ? null : account.phone;
    }

    private static String grant(Account account, String kind, boolean verified) {
        Grant grant = new Grant();
        grant.username = account.username;
        grant.kind = kind;
        grant.verified = verified;
        String id = UUID.randomUUID().toString();
        GRANTS.put(id, grant);
        return id;
    }

    /** A grant with a code sent by SMS to phone ("region-local"). */
    private static String grantBySms(Account account, String kind, String phone) {
        String id = grant(account, kind, false);
        Grant grant = GRANTS.get(id);
        grant.phone = phone;
        grant.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        INBOX.put(phone, grant.code);
        return id;
    }

    /** The verified grant of this kind for the account, or null. */
    private static Grant passed(String id, Account account, String kind) {
        Grant grant = GRANTS.get(id);
        return grant != null && grant.verified && grant.kind.equals(kind)
                && grant.username.equals(account.username) ? grant : null;
    }

    private static Reply resetGetFactorByAccount(JsonObject body, HttpExchange exchange) {
        Account account = ACCOUNTS.get(str(body, "account"));
        if (account == null) {
            return error(400, "account_not_found", "This account does not exist.");
        }
        String[] question = QUESTIONS.get(account.username);
        JsonObject reply = new JsonObject();
        reply.addProperty("has_question", question != null);
        if (question != null) {
            reply.addProperty("question1", question[1]);
        }
        return ok(reply);
    }

    private static Reply resetGetFactorByQuestion(JsonObject body, HttpExchange exchange) {
        Account account = ACCOUNTS.get(str(body, "account"));
        if (account == null) {
            return error(400, "account_not_found", "This account does not exist.");
        }
        String[] question = QUESTIONS.get(account.username);
        if (question == null || !question[2].equals(str(body, "answer1"))) {
            return error(400, "invalid_answer", "The answer is not correct.");
        }
        return ok(obj("factor_task_id", grant(account, "reset", true)));
    }

    private static Reply resetGrantPasswordBySms(JsonObject body, HttpExchange exchange) {
        Account account = ACCOUNTS.get(str(body, "phone"));
        if (account == null) {
            return error(400, "account_not_found", "This account does not exist.");
        }
        return ok(obj("access_task_id", grantBySms(account, "reset", account.phone)));
    }

    /** Reset/VerifyAccessCode and Security/VerifyAccessCode: the code sent with an access task. */
    private static Reply verifyGrantCode(JsonObject body, HttpExchange exchange) {
        Grant grant = GRANTS.get(str(body, "access_task_id"));
        if (grant == null || grant.code == null) {
            return error(400, "invalid_access_code", "Unknown access task.");
        }
        if (exchange.getRequestURI().getPath().startsWith("/api/v1/Security/")) {
            Account account = bearer(exchange);
            if (account == null || !account.username.equals(grant.username)) {
                return error(401, "invalid_token", "The access token is not valid.");
            }
        }
        Reply refused = checkCode(grant, str(body, "access_code"));
        if (refused != null) {
            return refused;
        }
        grant.verified = true;
        return ok(new JsonObject());
    }

    private static Reply checkCode(Grant grant, String code) {
        if (System.currentTimeMillis() - grant.issued > CODE_MILLIS) {
            return error(400, "access_code_expired", "The verification code has expired.");
        }
        if (!grant.code.equals(code)) {
            return error(400, "invalid_access_code", "Wrong verification code.");
        }
        return null;
    }

    private static Reply resetPassword(JsonObject body, HttpExchange exchange) {
        String id = str(body, "access_task_id");
        Grant grant = GRANTS.get(id);
        Account account = grant == null ? null : ACCOUNTS.get(grant.username);
        if (account == null || passed(id, account, "reset") == null || grant.code == null) {
            return error(400, "invalid_access_code", "The phone number is not verified.");
        }
        String password = str(body, "password");
        if (password.isEmpty()) {
            return error(400, "password_complexity_not_meet_rules", "Enter a password.");
        }
        account.password = password;
        GRANTS.remove(id);
        return ok(new JsonObject());
    }

    private static Reply updatePassword(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        if (!account.password.equals(str(body, "old_password"))) {
            return error(400, "invalid_password", "The old password is not correct.");
        }
        String password = str(body, "new_password");
        if (password.isEmpty()) {
            return error(400, "password_complexity_not_meet_rules", "Enter a password.");
        }
        if (password.equals(account.password)) {
            return error(400, "new_password_not_allow_same_as_previous", "The new password is the old one.");
        }
        account.password = password;
        return ok(new JsonObject());
    }

    /** A passed grant of this kind for the bearer's account, given on its password. */
    private static Reply grantBySecret(JsonObject body, HttpExchange exchange, String kind) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        if (!account.password.equals(str(body, "password"))) {
            return error(400, "invalid_password", "Wrong account or password.");
        }
        return ok(obj("access_task_id", grant(account, kind, true)));
    }

    private static Reply grantSecurityByQuestion(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        if (body.has("security_task_id") && passed(str(body, "security_task_id"), account, "security") == null) {
            return error(400, "invalid_security_task", "Verify the password first.");
        }
        String[] question = QUESTIONS.get(account.username);
        if (question == null || !question[2].equals(str(body, "answer1"))) {
            return error(400, "invalid_answer", "The answer is not correct.");
        }
        return ok(obj("security_task_id", grant(account, "security", true)));
    }

    private static Reply grantPhoneBySms(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        if (passed(str(body, "security_task_id"), account, "security") == null) {
            return error(400, "invalid_security_task", "Verify the password first.");
        }
        String region = str(body, "region_code");
        String local = str(body, "local_code");
        if (!region.matches("\\d{1,4}") || !local.matches("\\d{4,15}")) {
            return error(400, "invalid_phone_number_format", "Wrong phone number format.");
        }
        if (ACCOUNTS.containsKey("+" + region + local)) {
            return error(400, "account_conflicated", "This phone number has an account.");
        }
        return ok(obj("access_task_id", grantBySms(account, "phone", region + "-" + local)));
    }

    private static Reply modifyPhone(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        Grant grant = GRANTS.get(str(body, "access_task_id"));
        if (grant == null || grant.code == null || !grant.kind.equals("phone")
                || !grant.username.equals(account.username)) {
            return error(400, "invalid_access_code", "Unknown access task.");
        }
        Reply refused = checkCode(grant, str(body, "access_code"));
        if (refused != null) {
            return refused;
        }
        String[] parts = grant.phone.split("-");
        String username = "+" + parts[0] + parts[1];
        if (ACCOUNTS.containsKey(username)) {
            return error(400, "account_conflicated", "This phone number has an account.");
        }
        String old = account.username;
        ACCOUNTS.remove(old);
        account.username = username;
        account.phone = grant.phone;
        ACCOUNTS.put(username, account);
        TOKENS.replaceAll((token, user) -> user.equals(old) ? username : user);
        String[] question = QUESTIONS.remove(old);
        if (question != null) {
            QUESTIONS.put(username, question);
        }
        GRANTS.values().removeIf(g -> g.username.equals(old));
        return ok(new JsonObject());
    }

    private static Reply grantQuestionByQuestion(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        String[] question = QUESTIONS.get(account.username);
        if (question == null || !question[2].equals(str(body, "answer1"))) {
            return error(400, "invalid_answer", "The answer is not correct.");
        }
        return ok(obj("access_task_id", grant(account, "question", true)));
    }

    private static Reply grantQuestionBySms(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        if (!account.username.equals(str(body, "phone"))) {
            return error(400, "phone_not_found", "This is not the account's phone number.");
        }
        return ok(obj("access_task_id", grantBySms(account, "question", account.phone)));
    }

    private static Reply getQuestion(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        String[] question = QUESTIONS.get(account.username);
        return ok(obj("question1", question == null ? "" : question[1]));
    }

    private static Reply getPredefinedQuestions(JsonObject body, HttpExchange exchange) {
        if (bearer(exchange) == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        JsonArray questions = new JsonArray();
        for (String[] question : PREDEFINED_QUESTIONS) {
            JsonObject item = obj("question_id", question[0]);
            item.addProperty("question", question[1]);
            questions.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("questions", questions);
        return ok(reply);
    }

    private static Reply updateQuestion(JsonObject body, HttpExchange exchange) {
        Account account = bearer(exchange);
        if (account == null) {
            return error(401, "invalid_token", "The access token is not valid.");
        }
        String id = str(body, "access_task_id");
        if (passed(id, account, "question") == null) {
            return error(400, "invalid_access_code", "Verify the password, the answer or the phone first.");
        }
        String questionId = str(body, "question1_id");
        String text = str(body, "question1");
        for (String[] question : PREDEFINED_QUESTIONS) {
            if (text.isEmpty() && question[0].equals(questionId)) {
                text = question[1];
            }
        }
        String answer = str(body, "answer1");
        if (text.isEmpty() || answer.isEmpty()) {
            return error(400, "invalid_question", "Choose a question and enter its answer.");
        }
        QUESTIONS.put(account.username, new String[] {questionId, text, answer});
        account.profile.addProperty("has_question", true);
        GRANTS.remove(id);
        return getPredefinedQuestions(body, exchange);
    }
}
