/*
 * Stand-in for the ad-seat server behind the splash-ad SDK (an ad service, not rebuilt).
 * GET /seat?id=N answers seat N's ad info from athena_seats.json beside this file, with the ad's
 * resource and page as URLs on this server; an unknown seat gets 404, a bad id 400.
 * GET /res/NAME serves the file NAME from the same folder (the ad images, the ad's page).
 * Listens on 127.0.0.1:18082; the SDK finds it through the string resource athena_seat_server.
 * Run alone: java -cp target/classes:<gson jar> stubserver.AthenaSeatServer [data folder]
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AthenaSeatServer {
    public static final int PORT = 18082;
    private final HttpServer server;
    private final File dataDir;
    private final JsonArray seats;

    private AthenaSeatServer(HttpServer server, File dataDir) throws IOException {
        this.server = server;
        this.dataDir = dataDir;
        String json = new String(Files.readAllBytes(new File(dataDir, "athena_seats.json").toPath()), StandardCharsets.UTF_8);
        seats = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("seats");
        server.createContext("/seat", this::seat);
        server.createContext("/res/", this::resource);
        server.start();
    }

    /** Starts on PORT, waiting up to a minute while another run on this machine holds it. */
    public static AthenaSeatServer start(File dataDir) throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return new AthenaSeatServer(HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0), dataDir);
            } catch (BindException e) {
                if (attempt >= 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void seat(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        int id;
        try {
            id = Integer.parseInt(param(query, "id"));
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", "bad seat id".getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (JsonElement e : seats) {
            JsonObject seat = e.getAsJsonObject();
            if (seat.get("seatId").getAsInt() != id) continue;
            JsonObject answer = seat.deepCopy();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/res/";
            if (answer.has("resource")) answer.addProperty("resourceUrl", base + answer.remove("resource").getAsString());
            if (answer.has("page")) answer.addProperty("clickUrl", base + answer.remove("page").getAsString());
            send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 404, "text/plain", ("unknown seat " + id).getBytes(StandardCharsets.UTF_8));
    }

    private void resource(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/res/".length());
        File file = new File(dataDir, name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static String param(String query, String key) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
            }
        }
        return "";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/stubserver"));
        System.out.println("ad-seat server on http://127.0.0.1:" + PORT);
    }
}
