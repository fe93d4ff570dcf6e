// Stand-ins for the third-party hosts the store's search code names (WdjSearchEngine's public-IP
// service ip.taobao.com), reached through ThirdPartyHosts (the JVM's http.proxyHost), so the
// URLs in the code stay as written. The IP service answers with the caller's address as this
// machine sees it.
package stubserver;

import java.util.Map;

public class SearchHosts {
    public static final String IP_HOST = "ip.taobao.com";

    /** Registers the hosts with ThirdPartyHosts and starts it (once). */
    public static void start() throws Exception {
        ThirdPartyHosts.register(IP_HOST, SearchHosts::ip);
        ThirdPartyHosts.start();
    }

    /** GET /service/getIpInfo2.php?ip=myip: {"code":"0","data":{"ip":...}}. */
    private static ThirdPartyHosts.Reply ip(String method, String path, Map<String, String> query, String body) {
        if (!path.startsWith("/service/getIpInfo")) {
            return new ThirdPartyHosts.Reply(404, "{\"code\":\"1\"}");
        }
        String ip = query.getOrDefault("ip", "myip");
        return new ThirdPartyHosts.Reply(200,
                "{\"code\":\"0\",\"data\":{\"ip\":\"" + ("myip".equals(ip) ? "127.0.0.1" : ip) + "\"}}");
    }
}
