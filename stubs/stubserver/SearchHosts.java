// Stand-ins for the third-party hosts the store's search code names, reached through
// ThirdPartyHosts (the JVM's http.proxyHost), so the URLs in the code stay as written: the
// public-IP service ip.taobao.com (WdjSearchEngine) answers with the caller's address as this
// machine sees it; the ad-backed app searches of 360 (ExtSearchEngine: zonghe.m.so.com,
// openbox.mobilem.360.cn) and Wandoujia (WdjSearchEngine: oai.wandoujia.com and its test host)
// are not rebuilt and answer with no apps, in the shapes their parsers read.
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchHosts {
    public static final String IP_HOST = "ip.taobao.com";
    /** The bodies of the app searches that the 360 host was sent, oldest first. */
    public static final List<String> SEARCHES_360 = new CopyOnWriteArrayList<>();

    /** Registers the hosts with ThirdPartyHosts and starts it (once). */
    public static void start() throws Exception {
        ThirdPartyHosts.register(IP_HOST, SearchHosts::ip);
        ThirdPartyHosts.Host none360 = (method, path, query, body) ->
                new ThirdPartyHosts.Reply(200, "{\"errno\":0,\"total\":0,\"end_state\":1,\"data\":[]}");
        ThirdPartyHosts.register("zonghe.m.so.com", (method, path, query, body) -> {
            SEARCHES_360.add(body);
            return none360.handle(method, path, query, body);
        });
        ThirdPartyHosts.register("openbox.mobilem.360.cn", none360);
        ThirdPartyHosts.Host noneWdj = (method, path, query, body) -> new ThirdPartyHosts.Reply(200, "[]");
        ThirdPartyHosts.register("oai.wandoujia.com", noneWdj);
        ThirdPartyHosts.register("oai2.test.uae-2.uc.cn", noneWdj);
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
