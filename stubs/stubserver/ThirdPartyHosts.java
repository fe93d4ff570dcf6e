// Replacement for the third-party hosts that the code names (the WeChat API and others): one
// server on 127.0.0.1:18083 that the JVM reaches as its proxy (https.proxyHost/https.proxyPort in
// surefire's argLine), so the URLs in the code stay as written. Plain requests carry the host in
// their absolute URI; HTTPS comes as CONNECT host:443, answered with TLS under
// thirdparty-hosts.p12 (a certificate made for this project, for the registered host names; the
// same file is the tests' trust store). Each host name is served by the Host registered for it.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ThirdPartyHosts {
  public static final int PORT = 18083;
  public static final String KEYSTORE = "stubs/stubserver/thirdparty-hosts.p12";
  public static final String KEYSTORE_PASSWORD = "stubhosts";

  /** One host's answers: status and JSON body for a method, path, query and request body. */
  public interface Host {
    Reply handle(String method, String path, Map<String, String> query, String body);
  }

  public static class Reply {
    final int status;
    final String body;

    public Reply(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  private static final Map<String, Host> HOSTS = new ConcurrentHashMap<>();
  private static ServerSocket server;
  private static KeyManagerFactory keyManagers;

  public static void register(String hostName, Host host) {
    HOSTS.put(hostName.toLowerCase(Locale.ROOT), host);
  }

  /** Starts the server once per JVM, retrying while another run holds the port. */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    for (int attempt = 0; ; attempt++) {
      try {
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        break;
      } catch (IOException busy) {
        if (attempt == 60) {
          throw busy;
        }
        Thread.sleep(1000);
      }
    }
    Thread accept = new Thread(() -> {
      while (true) {
        try {
          Socket socket = server.accept();
          new Thread(() -> serve(socket)).start();
        } catch (IOException e) {
          return;
        }
      }
    }, "third-party-hosts");
    accept.setDaemon(true);
    accept.start();
  }

  /**
   * Under Robolectric the Conscrypt provider serves TLS once it is installed (the JDK's own server
   * side then fails), so the context is made for each tunnel with the provider present.
   */
  private static synchronized SSLContext tls() throws Exception {
    if (keyManagers == null) {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(new File(KEYSTORE))) {
        keys.load(in, KEYSTORE_PASSWORD.toCharArray());
      }
      keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
    }
    SSLContext tls = Security.getProvider("Conscrypt") != null
        ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    return tls;
  }

  private static void serve(Socket socket) {
    try (Socket s = socket) {
      Request first = Request.read(s.getInputStream());
      if (first == null) {
        return;
      }
      if ("CONNECT".equals(first.method)) {
        String host = first.target.split(":")[0];
        OutputStream out = s.getOutputStream();
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, host, PORT, true);
        ssl.setUseClientMode(false);
        Request inner = Request.read(ssl.getInputStream());
        if (inner != null) {
          answer(ssl.getOutputStream(), host, inner.target, inner);
        }
        ssl.close();
      } else {
        URI uri = URI.create(first.target);
        answer(s.getOutputStream(), uri.getHost(), uri.getRawPath()
            + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""), first);
      }
    } catch (Exception e) {
      // the client sees the connection close
    }
  }

  private static void answer(OutputStream out, String host, String pathAndQuery, Request request)
      throws IOException {
    String path = pathAndQuery;
    Map<String, String> query = new HashMap<>();
    int mark = pathAndQuery.indexOf('?');
    if (mark >= 0) {
      path = pathAndQuery.substring(0, mark);
      for (String pair : pathAndQuery.substring(mark + 1).split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
              URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
    }
    Host handler = host == null ? null : HOSTS.get(host.toLowerCase(Locale.ROOT));
    Reply reply = handler == null ? new Reply(502, "{\"error\":\"unknown host " + host + "\"}")
        : handler.handle(request.method, path, query, request.body);
    byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
    out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\n"
        + "Content-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(body);
    out.flush();
  }

  private static class Request {
    String method;
    String target;
    String body = "";

    static Request read(InputStream in) throws IOException {
      String line = readLine(in);
      if (line == null || line.isEmpty()) {
        return null;
      }
      String[] parts = line.split(" ");
      Request r = new Request();
      r.method = parts[0];
      r.target = parts.length > 1 ? parts[1] : "/";
      int length = 0;
      String header;
      while ((header = readLine(in)) != null && !header.isEmpty()) {
        if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
          length = Integer.parseInt(header.substring(15).trim());
        }
      }
      byte[] body = new byte[length];
      int read = 0;
      while (read < length) {
        int n = in.read(body, read, length - read);
        if (n < 0) {
          break;
        }
        read += n;
      }
      r.body = new String(body, 0, read, StandardCharsets.UTF_8);
      return r;
    }

    private static String readLine(InputStream in) throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) >= 0 && c != '\n') {
        if (c != '\r') {
          line.write(c);
        }
      }
      return c < 0 && line.size() == 0 ? null : line.toString("UTF-8");
    }
  }
}
