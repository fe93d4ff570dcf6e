/*
 * Stand-in for the account app's sign-in server (R.string.WebServiceBaseUri and
 * R.string.web_api_domain_default_uri point at it): a small HTTP server on 127.0.0.1:18081 that
 * answers the web API paths of WebServiceUtils in the JSON shapes the Volley.Data beans read, and
 * keeps in memory the accounts, passwords, access codes, tokens and profiles it is sent. Errors
 * come as HTTP 400/401 with {"error", "error_description"}, the body FihVolleyError reads.
 * The SMS it "sends" lands in an inbox that GET /stub/sms?phone=<region-local> reads, in place
 * of the phone that would receive it.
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
        TASKS.clear();
        TOKENS.clear();
        INBOX.clear();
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
            if (path.equals("/stub/sms")) {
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
        profile.addProperty("account", account.username);
        JsonArray phones = new JsonArray();
        phones.add(account.phone);
        profile.add("phones", phones);
        if (!profile.has("has_question")) {
            profile.addProperty("has_question", false);
        }
        profile.add("3rd_accounts", new JsonArray());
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
}
