// Stand-in for WeChat's sign-in: the WeChat app's grant (grant() gives the one-time code that the
// app hands back in SendAuth.Resp; the test or the example delivers that response) and the WeChat
// API host api.weixin.qq.com, served through ThirdPartyHosts: /sns/oauth2/access_token trades a
// code for tokens once, /sns/oauth2/refresh_token renews them. Each WeChat user gets one openid per
// app id.
package stubserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChat implements ThirdPartyHosts.Host {
  public static final String HOST = "api.weixin.qq.com";

  private static final Map<String, String> OPEN_IDS = new ConcurrentHashMap<>();  // appId/user
  private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();   // appId, openid
  private static final Map<String, String[]> REFRESH = new ConcurrentHashMap<>(); // appId, openid
  private static final Map<String, String> ACCESS = new ConcurrentHashMap<>();    // -> openid

  /** Starts the host (once) and registers it with ThirdPartyHosts. */
  public static void start() throws Exception {
    ThirdPartyHosts.register(HOST, new WeChat());
    ThirdPartyHosts.start();
  }

  /** The WeChat user user grants the app appId: a code for one access_token request. */
  public static String grant(String appId, String user) {
    String openId = openId(appId, user);
    String code = UUID.randomUUID().toString().replace("-", "");
    CODES.put(code, new String[] {appId, openId});
    return code;
  }

  public static String openId(String appId, String user) {
    return OPEN_IDS.computeIfAbsent(appId + "/" + user,
        k -> "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27));
  }

  /** The openid an access token was issued for, or null. */
  public static String openIdOfToken(String accessToken) {
    return accessToken == null ? null : ACCESS.get(accessToken);
  }

  @Override
  public ThirdPartyHosts.Reply handle(String method, String path, Map<String, String> query,
      String body) {
    try {
      String appId = query.get("appid");
      if ("/sns/oauth2/access_token".equals(path)) {
        String[] granted = query.get("code") == null ? null : CODES.remove(query.get("code"));
        if (granted == null || !granted[0].equals(appId) || isEmpty(query.get("secret"))
            || !"authorization_code".equals(query.get("grant_type"))) {
          return error(40029, "invalid code");
        }
        String refresh = UUID.randomUUID().toString();
        REFRESH.put(refresh, granted);
        return tokens(granted[1], refresh);
      }
      if ("/sns/oauth2/refresh_token".equals(path)) {
        String[] granted = query.get("refresh_token") == null ? null
            : REFRESH.get(query.get("refresh_token"));
        if (granted == null || !granted[0].equals(appId)
            || !"refresh_token".equals(query.get("grant_type"))) {
          return error(40030, "invalid refresh_token");
        }
        return tokens(granted[1], query.get("refresh_token"));
      }
      return new ThirdPartyHosts.Reply(404, "{}");
    } catch (JSONException e) {
      return new ThirdPartyHosts.Reply(500, "{}");
    }
  }

  private static ThirdPartyHosts.Reply tokens(String openId, String refresh) throws JSONException {
    String access = UUID.randomUUID().toString();
    ACCESS.put(access, openId);
    JSONObject json = new JSONObject().put("access_token", access).put("expires_in", 7200)
        .put("refresh_token", refresh).put("openid", openId).put("scope", "snsapi_userinfo");
    return new ThirdPartyHosts.Reply(200, json.toString());
  }

  private static ThirdPartyHosts.Reply error(int code, String message) throws JSONException {
    return new ThirdPartyHosts.Reply(200,
        new JSONObject().put("errcode", code).put("errmsg", message).toString());
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
