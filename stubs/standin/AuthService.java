/*
 * Stand-in for the SDK's auth server, the auth part of the replacement server, under the path of
 * the auth_url setting in src/main/assets/config.properties: the user-token path gives a user that
 * the account server holds a session for an id and a token; the refresh-token path extends a live
 * token; apus/logout revokes one; the profile page shows the token's user and hands the profile to
 * the app's "apusProfile" bridge.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class AuthService {
    /** Seconds a token lives. */
    static final int OVERTIME = 7200;
    static final int RET_NO_SESSION = 40006;
    static final int RET_BAD_TOKEN = 40007;

    private static final class Grant {
        String id;
        String supaNo;
        long expires;
    }

    /** supa_no -> the id the auth server gave that user */
    private static final Map<String, String> sIds = new HashMap<String, String>();
    /** token -> its grant */
    private static final Map<String, Grant> sGrants = new HashMap<String, Grant>();
    private static long sNextId = 5000001;

    private AuthService() {
    }

    static void register(HttpServer server) {
        String base = URI.create(StandInServer.appSettings().getProperty("auth_url", "/")).getPath();
        if (!base.endsWith("/")) {
            base += "/";
        }
        server.createContext(base + "api/usertoken", json(new Action() {
            public JSONObject run(Map<String, String> p) throws Exception {
                return userToken(p);
            }
        }));
        server.createContext(base + "api/refreshtoken", json(new Action() {
            public JSONObject run(Map<String, String> p) throws Exception {
                Grant g = live(p.get("token"), p.get("userId"));
                if (g == null) {
                    return reply(RET_BAD_TOKEN, "invalid token");
                }
                g.expires = System.currentTimeMillis() + OVERTIME * 1000L;
                return reply(0, "").put("data", new JSONObject().put("overTime", OVERTIME));
            }
        }));
        server.createContext("/apus/logout", json(new Action() {
            public JSONObject run(Map<String, String> p) throws Exception {
                if (live(p.get("token"), p.get("id")) == null) {
                    return reply(RET_BAD_TOKEN, "invalid token");
                }
                sGrants.remove(p.get("token"));
                return reply(0, "");
            }
        }));
        server.createContext(base + "auth/profile", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String page;
                synchronized (AuthService.class) {
                    page = profilePage(StandInServer.parseForm(raw(ex.getRequestURI().getRawQuery())));
                }
                StandInServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** A token for the user of openId, whom the account server must hold a session for. */
    private static JSONObject userToken(Map<String, String> p) throws Exception {
        String supaNo = p.get("openId");
        AccountService.User user = AccountService.signedInUser(supaNo);
        if (user == null) {
            return reply(RET_NO_SESSION, "no session for this user");
        }
        String id = sIds.get(supaNo);
        if (id == null) {
            id = String.valueOf(sNextId++);
            sIds.put(supaNo, id);
        }
        Grant g = new Grant();
        g.id = id;
        g.supaNo = supaNo;
        g.expires = System.currentTimeMillis() + OVERTIME * 1000L;
        String token = AccountService.randomHex(16);
        sGrants.put(token, g);
        boolean bound = !user.email.isEmpty() || !user.mobile.isEmpty();
        return reply(0, "").put("data", new JSONObject().put("id", id).put("token", token)
                .put("bind", bound ? 1 : 0).put("overtime", OVERTIME));
    }

    /** The unexpired grant of this token, if it was given to this id. */
    private static Grant live(String token, String id) {
        Grant g = token == null ? null : sGrants.get(token);
        if (g == null || !g.id.equals(id) || g.expires < System.currentTimeMillis()) {
            return null;
        }
        return g;
    }

    /**
     * The user of the page's token and account_id; its button calls the bridge's onSuccess with
     * the profile. A bad token or an ended session calls onFailuer at once.
     */
    private static String profilePage(Map<String, String> p) {
        Grant g = live(p.get("token"), p.get("account_id"));
        AccountService.User user = g == null ? null : AccountService.signedInUser(g.supaNo);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Profile</title></head><body>");
        if (user == null) {
            html.append("<p>Please sign in again.</p><script>apusProfile.onFailuer(\"Please sign in again.\", ")
                    .append(RET_BAD_TOKEN).append(", \"invalid token\");</script>");
        } else {
            String name = user.uname != null ? user.uname : user.nickname;
            html.append("<h1>").append(escape(user.nickname)).append("</h1><p>")
                    .append(escape(user.email)).append("</p><p>").append(escape(user.mobile))
                    .append("</p><button onclick='apusProfile.onSuccess(")
                    .append(escape(js(p.get("token")) + "," + js(g.supaNo) + "," + js(name) + ","
                            + js(user.upic) + "," + js(user.email) + "," + js(user.sex) + ","
                            + js(user.mobile) + "," + js(user.nickname) + "," + js(user.countryCode)
                            + "," + user.utype))
                    .append(")'>OK</button><button onclick='apusProfile.onFailuer(\"\", -1, \"cancelled\")'>")
                    .append("Cancel</button>");
        }
        return html.append("</body></html>").toString();
    }

    private static String js(String s) {
        return JSONObject.quote(s == null ? "" : s);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private interface Action {
        JSONObject run(Map<String, String> params) throws Exception;
    }

    private static HttpHandler json(final Action action) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> p = StandInServer.parseForm(
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject out;
                try {
                    synchronized (AuthService.class) {
                        out = action.run(p);
                    }
                } catch (Exception e) {
                    out = reply(-1, String.valueOf(e));
                }
                StandInServer.send(ex, 200, "application/json; charset=utf-8",
                        out.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static JSONObject reply(int ret, String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("ret", ret).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static String raw(String query) {
        return query == null ? "" : query;
    }
}
