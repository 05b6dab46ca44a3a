/*
 * Stand-in for the account server (user host of assets/im_global.prop), part of the one
 * replacement server. It keeps users (name, password, nickname, type, extra info, avatar) and
 * sessions, and answers the paths the client's user requests send, in the JSON form
 * {error_code, error_msg, logid, data} they parse. Sign-in and registration hand out the user's
 * RSA public key (data.key) and set the psu (session id) and pms cookies: pms is
 * md5hex(psu)|servertime encrypted with the user's private key, as SdkUtils.parseSetCookie checks.
 * Signed requests carry Cookie psu=<sid>;pmc=<RSA(public key, "1|crc32(body)^crc32(cr)|md5hex(sid)")>,
 * cr being the random the client sent when it signed in; the server decrypts and compares them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

public final class AccountService {
    /** Error codes the client knows: wrong name or password, bad parameters, session expired. */
    static final int ERR_NAME_OR_PWD = 40001;
    static final int ERR_PARAM = 2;
    static final int ERR_SESSION = 40006;
    static final int ERR_SIGNATURE = 40005;

    /** Form fields every request carries; the rest of an updateextra body is the user's extra info. */
    private static final Set<String> COMMON_FIELDS = new HashSet<String>(Arrays.asList(
            "client_id", "android_id", "source_app", "lang", "mccode", "client_type", "timestamp",
            "cr", "versionCode", "versionName", "model", "manufacturer", "sdk", "os", "net", "ccode",
            "locale", "sigHash", "packageName", "screenWidth", "screenHeight", "screenDpi",
            "installSource", "localTime", "localZone"));

    static final class User {
        long supaNo;
        int utype;
        String uname;
        String pwd;
        String nickname = "";
        String email = "";
        String upic = "";
        String sex = "0";
        String countryCode = "";
        String mobile = "";
        String accessToken;
        final Map<String, String> extra = new LinkedHashMap<String, String>();
        KeyPair keys;
    }

    static final class Session {
        User user;
        String cr;
    }

    private static final Map<String, User> sUsers = new HashMap<String, User>();
    private static final Map<String, Session> sSessions = new HashMap<String, Session>();
    private static final Map<String, byte[]> sAvatars = new HashMap<String, byte[]>();
    private static long sNextSupaNo = 100001;
    private static final SecureRandom sRandom = new SecureRandom();

    private AccountService() {
    }

    static void register(HttpServer server) {
        server.createContext("/sdk/login", handler(new Action() {
            public JSONObject run(HttpExchange ex, byte[] body, Map<String, String> p) throws Exception {
                User user = sUsers.get("1:" + p.get("uname"));
                if (user == null || !user.pwd.equals(p.get("pwd"))) {
                    return error(ERR_NAME_OR_PWD, "user name or password error");
                }
                return signIn(ex, user, p);
            }
        }));
        server.createContext("/user/register", handler(new Action() {
            public JSONObject run(HttpExchange ex, byte[] body, Map<String, String> p) throws Exception {
                return registerUser(ex, p);
            }
        }));
        server.createContext("/user/getinfo", signed(new Action() {
            public JSONObject run(HttpExchange ex, byte[] body, Map<String, String> p) throws Exception {
                return ok(info(session(ex).user));
            }
        }));
        server.createContext("/user/updateinfo", signed(new Action() {
            public JSONObject run(HttpExchange ex, byte[] body, Map<String, String> p) throws Exception {
                User user = session(ex).user;
                if (p.containsKey("nickname")) user.nickname = p.get("nickname");
                if (p.containsKey("email")) user.email = p.get("email");
                if (p.containsKey("upic")) user.upic = p.get("upic");
                if (p.containsKey("sex")) user.sex = p.get("sex");
                if (p.containsKey("country_code")) user.countryCode = p.get("country_code");
                if (p.containsKey("mobile")) user.mobile = p.get("mobile");
                return ok(info(user));
            }
        }));
        server.createContext("/user/getextra", signed(new Action() {
            public JSONObject run(HttpExchange ex, byte[] body, Map<String, String> p) throws Exception {
                return ok(new JSONObject(session(ex).user.extra));
            }
        }));
        server.createContext("/user/updateextra", signed(new Action() {
            public JSONObject run(HttpExchange ex, byte[] body, Map<String, String> p) throws Exception {
                User user = session(ex).user;
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!COMMON_FIELDS.contains(e.getKey())) {
                        user.extra.put(e.getKey(), e.getValue());
                    }
                }
                return ok(new JSONObject(user.extra));
            }
        }));
        server.createContext("/user/uploadpic", handler(new Action() {
            public JSONObject run(HttpExchange ex, byte[] body, Map<String, String> p) throws Exception {
                return upload(ex, body);
            }
        }));
        server.createContext("/user/avatar/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] pic;
                synchronized (AccountService.class) {
                    pic = sAvatars.get(ex.getRequestURI().getPath());
                }
                StandInServer.send(ex, pic == null ? 404 : 200, "application/octet-stream", pic == null ? new byte[0] : pic);
            }
        });
    }

    private interface Action {
        JSONObject run(HttpExchange ex, byte[] body, Map<String, String> params) throws Exception;
    }

    private static HttpHandler handler(final Action action) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ex.getRequestBody().readAllBytes();
                JSONObject reply;
                try {
                    synchronized (AccountService.class) {
                        reply = action.run(ex, body, StandInServer.parseForm(new String(body, StandardCharsets.UTF_8)));
                    }
                } catch (Throwable e) {
                    reply = error(ERR_PARAM, String.valueOf(e));
                }
                StandInServer.send(ex, 200, "application/json; charset=utf-8",
                        reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /** Runs the action only for a known session whose pmc signs this very body. */
    private static HttpHandler signed(final Action action) {
        return handler(new Action() {
            public JSONObject run(HttpExchange ex, byte[] body, Map<String, String> p) throws Exception {
                Map<String, String> cookie = cookies(ex);
                Session s = sSessions.get(StandInServer.decode(cookie.get("psu")));
                if (s == null) {
                    return error(ERR_SESSION, "session expired");
                }
                if (!verify(s, StandInServer.decode(cookie.get("psu")), StandInServer.decode(cookie.get("pmc")), body)) {
                    return error(ERR_SIGNATURE, "cookie check failed");
                }
                ex.setAttribute("session", s);
                return action.run(ex, body, p);
            }
        });
    }

    static boolean verify(Session s, String sid, String pmc, byte[] body) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, s.user.keys.getPrivate());
            String[] parts = new String(cipher.doFinal(Base64.getMimeDecoder().decode(pmc)),
                    StandardCharsets.UTF_8).split("\\|");
            long expect = crc32(body) ^ crc32(s.cr.getBytes(StandardCharsets.UTF_8));
            return parts.length == 3 && "1".equals(parts[0])
                    && String.valueOf(expect).equals(parts[1]) && StandInServer.md5Hex(sid).equals(parts[2]);
        } catch (Exception e) {
            return false;
        }
    }

    /** The user of this supa_no while the account server holds a session for them, else null. */
    static synchronized User signedInUser(String supaNo) {
        for (Session s : sSessions.values()) {
            if (String.valueOf(s.user.supaNo).equals(supaNo)) {
                return s.user;
            }
        }
        return null;
    }

    private static Session session(HttpExchange ex) {
        return (Session) ex.getAttribute("session");
    }

    /**
     * For the other services' signed paths: the supa no of the session the request's Cookie names,
     * or null when the session is unknown or its pmc does not sign this body.
     */
    static synchronized String signedUser(HttpExchange ex, byte[] body) {
        Map<String, String> cookie = cookies(ex);
        String sid = StandInServer.decode(cookie.get("psu"));
        Session s = sid == null ? null : sSessions.get(sid);
        if (s == null || !verify(s, sid, StandInServer.decode(cookie.get("pmc")), body)) {
            return null;
        }
        return String.valueOf(s.user.supaNo);
    }

    /** A user's info as user/getinfo answers it, or null for an unknown supa no. */
    static synchronized JSONObject userInfo(String supaNo) throws Exception {
        for (User user : sUsers.values()) {
            if (String.valueOf(user.supaNo).equals(supaNo)) {
                return info(user);
            }
        }
        return null;
    }

    private static JSONObject registerUser(HttpExchange ex, Map<String, String> p) throws Exception {
        String utype = p.get("utype");
        User user;
        if ("1".equals(utype)) {
            String uname = p.get("uname");
            String pwd = p.get("pwd");
            if (empty(uname) || empty(pwd) || !pwd.equals(p.get("pwd2"))) {
                return error(ERR_PARAM, "invalid params");
            }
            if (sUsers.containsKey("1:" + uname)) {
                return error(ERR_NAME_OR_PWD, "user name already taken");
            }
            user = newUser(1, "1:" + uname);
            user.uname = uname;
            user.pwd = pwd;
            user.nickname = p.containsKey("nickname") ? p.get("nickname") : "";
        } else if ("3".equals(utype) || "2".equals(utype)) {
            String grant = "3".equals(utype) ? p.get("access_token") : p.get("auth_code");
            if (empty(grant)) {
                return error(ERR_PARAM, "invalid params");
            }
            // The Facebook token names its stand-in user; the Google code carries the account name.
            String key = utype + ":" + grant;
            if ("2".equals(utype)) {
                String prefix = "standin-auth-code:";
                if (!grant.startsWith(prefix)) {
                    return error(ERR_NAME_OR_PWD, "invalid auth code");
                }
                key = "2:" + grant.substring(prefix.length());
            }
            user = sUsers.get(key);
            if (user == null) {
                user = newUser(Integer.parseInt(utype), key);
                if ("2".equals(utype)) {
                    user.email = key.substring(2);
                    user.nickname = user.email.split("@")[0];
                }
            }
            user.accessToken = "2".equals(utype) ? "ya29." + randomHex(16) : grant;
        } else {
            return error(ERR_PARAM, "unknown utype");
        }
        return signIn(ex, user, p);
    }

    private static User newUser(int utype, String key) throws Exception {
        User user = new User();
        user.supaNo = sNextSupaNo++;
        user.utype = utype;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        user.keys = gen.generateKeyPair();
        sUsers.put(key, user);
        return user;
    }

    /** A new session: psu and pms cookies, and the user's info with its public key. */
    private static JSONObject signIn(HttpExchange ex, User user, Map<String, String> p) throws Exception {
        Session s = new Session();
        s.user = user;
        s.cr = p.get("cr");
        String sid = randomHex(16);
        sSessions.put(sid, s);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, user.keys.getPrivate());
        String pms = Base64.getEncoder().encodeToString(cipher.doFinal(
                (StandInServer.md5Hex(sid) + "|" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)));
        ex.getResponseHeaders().add("Set-Cookie", "psu=" + sid);
        ex.getResponseHeaders().add("Set-Cookie", "pms=" + URLEncoder.encode(pms, "UTF-8"));
        JSONObject data = info(user);
        if (!"0".equals(p.get("key_need"))) {
            data.put("key", Base64.getEncoder().encodeToString(user.keys.getPublic().getEncoded()));
        }
        if (user.accessToken != null) {
            data.put("access_token", user.accessToken);
        }
        return ok(data);
    }

    private static JSONObject info(User user) throws Exception {
        JSONObject data = new JSONObject();
        data.put("supa_no", String.valueOf(user.supaNo));
        data.put("utype", user.utype);
        if (user.uname != null) {
            data.put("uname", user.uname);
        }
        data.put("nickname", user.nickname);
        data.put("email", user.email);
        data.put("upic", user.upic);
        data.put("sex", user.sex);
        data.put("country_code", user.countryCode);
        data.put("mobile", user.mobile);
        return data;
    }

    /** Multipart avatar upload: the session by its psu cookie, the pic checked against file_sign. */
    private static JSONObject upload(HttpExchange ex, byte[] body) throws Exception {
        Session s = sSessions.get(StandInServer.decode(cookies(ex).get("psu")));
        if (s == null) {
            return error(ERR_SESSION, "session expired");
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return error(ERR_PARAM, "not multipart");
        }
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Map<String, String> names = new HashMap<String, String>();
        byte[] delim = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attr(head, "name");
            parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
            names.put(name, attr(head, "filename"));
            pos = next;
        }
        byte[] pic = parts.get("pic");
        if (pic == null || parts.get("file_sign") == null) {
            return error(ERR_PARAM, "invalid params");
        }
        if (!StandInServer.md5Hex(pic).equals(new String(parts.get("file_sign"), StandardCharsets.UTF_8))) {
            return error(ERR_PARAM, "file_sign mismatch");
        }
        String file = names.get("pic");
        String path = "/user/avatar/" + s.user.supaNo + "_" + randomHex(4)
                + (file != null && file.contains(".") ? file.substring(file.lastIndexOf('.')) : "");
        sAvatars.put(path, pic);
        JSONObject data = new JSONObject();
        data.put("upic", "http://127.0.0.1:" + StandInServer.PORT + path);
        return ok(data);
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        JSONObject reply = error(0, "");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject error(int code, String msg) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("error_code", code);
            reply.put("error_msg", msg);
            reply.put("logid", randomHex(8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        sRandom.nextBytes(b);
        return StandInServer.hex(b);
    }
}
