/*
 * Stand-in for the game's IM servers (message host and relation host), which are not to be had:
 * msg/send, msg/receive, msg/markmsg, msg/bindconn, msg/unbindconn and the friend/* paths of
 * Constants.RelationSystem. It stores messages per receiver with ids and times, records read
 * marks, keeps bound registration ids per account, keeps friend invitations, friendships and
 * follows, and answers {error_code, error_msg, logid, data} as the client's response classes and
 * RelationSystem parsers read it. Every path needs a signed session cookie, checked by the
 * account part (AccountService).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImService {
    static final int OK = 0;
    static final int INVALID_PARAM = 2;
    static final int SESSION_EXPIRED = 40006;
    static final int NO_SUCH_USER = 40004;
    static final int NOT_FRIEND = 42101;
    static final int NO_INVITATION = 42102;
    static final int CONNECTION_TAKEN = 42215;
    static final int MAX_MESSAGE_BYTES = 2048;

    /** Invitation states as RelationSystem.InvitationInfo reads them. */
    static final int REL_STRANGER = -1, REL_ACCEPTED = 1, REL_WAITING = 2, REL_REFUSED = 3;

    static final class StoredMessage {
        long id;
        String from;
        String to;
        String base64Body;
        long time;
        boolean read;
    }

    static final class Invitation {
        String from;
        String to;
        int status;
        long applyTime;
    }

    private static long sNextMessageId = 1000;
    private static final List<StoredMessage> sMessages = new ArrayList<StoredMessage>();
    /** registration id -> account holding it. */
    private static final Map<String, String> sBindings = new HashMap<String, String>();
    /** accounts whose connection another account has taken over since their last bind. */
    private static final Set<String> sTakenOver = new HashSet<String>();
    private static final List<Invitation> sInvitations = new ArrayList<Invitation>();
    /** "a|b" keys, both orders, with the time the friendship began. */
    private static final Map<String, Long> sFriends = new HashMap<String, Long>();
    /** "follower|followed" keys with the time the follow began. */
    private static final Map<String, Long> sFollows = new LinkedHashMap<String, Long>();

    private ImService() {
    }

    static void register(HttpServer server) {
        server.createContext("/msg/send", handler(new Action() {
            public JSONObject run(String me, Map<String, String> p) throws Exception {
                return send(me, p);
            }
        }));
        server.createContext("/msg/receive", handler(new Action() {
            public JSONObject run(String me, Map<String, String> p) throws Exception {
                return receive(me, p);
            }
        }));
        server.createContext("/msg/markmsg", handler(new Action() {
            public JSONObject run(String me, Map<String, String> p) throws Exception {
                return mark(me, p);
            }
        }));
        server.createContext("/msg/bindconn", handler(new Action() {
            public JSONObject run(String me, Map<String, String> p) throws Exception {
                return bind(me, p);
            }
        }));
        server.createContext("/msg/unbindconn", handler(new Action() {
            public JSONObject run(String me, Map<String, String> p) throws Exception {
                return unbind(me, p);
            }
        }));
        server.createContext("/friend/", handler(null));
    }

    interface Action {
        JSONObject run(String me, Map<String, String> params) throws Exception;
    }

    static HttpHandler handler(final Action action) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                JSONObject reply;
                try {
                    byte[] body = ex.getRequestBody().readAllBytes();
                    String me = AccountService.signedUser(ex, body);
                    if (me == null) {
                        reply = answer(SESSION_EXPIRED, "session invalid", null);
                    } else {
                        Map<String, String> params = parseParams(ex, body);
                        synchronized (ImService.class) {
                            reply = action != null ? action.run(me, params)
                                    : relation(ex.getRequestURI().getPath(), me, params);
                        }
                    }
                } catch (Exception e) {
                    reply = answer(INVALID_PARAM, String.valueOf(e), null);
                }
                StandInServer.send(ex, 200, "application/json; charset=UTF-8",
                        reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    // ---- messages ----

    private static JSONObject send(String me, Map<String, String> p) throws Exception {
        String to = p.get("to");
        String encoded = p.get("message");
        if (to == null || encoded == null || encoded.isEmpty()) {
            return answer(INVALID_PARAM, "to and message are required", null);
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return answer(INVALID_PARAM, "message is not base64", null);
        }
        if (raw.length > MAX_MESSAGE_BYTES) {
            return answer(INVALID_PARAM, "message over " + MAX_MESSAGE_BYTES + " bytes", null);
        }
        if (AccountService.userInfo(to) == null) {
            return answer(NO_SUCH_USER, "no such user " + to, null);
        }
        if (sTakenOver.contains(me)) {
            return answer(CONNECTION_TAKEN, "connection taken over, bind again", null);
        }
        StoredMessage m = store(me, to, encoded);
        return answer(OK, "", new JSONObject().put("messageId", String.valueOf(m.id))
                .put("time", m.time));
    }

    /** Holds a message for its receiver until msg/receive fetches it. */
    static synchronized StoredMessage store(String from, String to, String base64Body) {
        StoredMessage m = new StoredMessage();
        m.id = sNextMessageId++;
        m.from = from;
        m.to = to;
        m.base64Body = base64Body;
        m.time = now();
        sMessages.add(m);
        return m;
    }

    /**
     * The receiver's messages with min &lt;= id &lt;= max, newest first, at most limit of them;
     * total counts all in the range, so the client pages on while retCount == limit and
     * total &gt; limit.
     */
    private static JSONObject receive(String me, Map<String, String> p) throws Exception {
        long min = p.get("min_msgid") == null ? Long.MIN_VALUE : Long.parseLong(p.get("min_msgid"));
        long max = p.get("max_msgid") == null ? Long.MAX_VALUE : Long.parseLong(p.get("max_msgid"));
        int limit = Integer.parseInt(p.get("limit"));
        if (limit <= 0) {
            return answer(INVALID_PARAM, "limit must be positive", null);
        }
        List<StoredMessage> inRange = new ArrayList<StoredMessage>();
        for (StoredMessage m : sMessages) {
            if (m.to.equals(me) && m.id >= min && m.id <= max) {
                inRange.add(0, m);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < inRange.size() && i < limit; i++) {
            StoredMessage m = inRange.get(i);
            list.put(new JSONObject().put("messageId", String.valueOf(m.id)).put("from", m.from)
                    .put("message", m.base64Body).put("time", m.time));
        }
        JSONObject data = new JSONObject().put("retCount", list.length())
                .put("total", inRange.size())
                .put("limit", limit).put("currentTime", now()).put("data", list);
        return answer(OK, "", data);
    }

    private static JSONObject mark(String me, Map<String, String> p) throws Exception {
        String ids = p.get("msg_ids");
        if (ids == null || ids.isEmpty()) {
            return answer(INVALID_PARAM, "msg_ids are required", null);
        }
        int marked = 0;
        for (String id : ids.split(",")) {
            long mid = Long.parseLong(id.trim());
            for (StoredMessage m : sMessages) {
                if (m.id == mid && m.to.equals(me) && !m.read) {
                    m.read = true;
                    marked++;
                }
            }
        }
        return answer(OK, "", new JSONObject().put("marked", marked));
    }

    private static JSONObject bind(String me, Map<String, String> p) throws Exception {
        String regId = p.get("regid");
        if (regId == null || regId.isEmpty()) {
            return answer(INVALID_PARAM, "regid is required", null);
        }
        String previous = sBindings.put(regId, me);
        if (previous != null && !previous.equals(me)) {
            sTakenOver.add(previous);
        }
        sTakenOver.remove(me);
        return answer(OK, "", new JSONObject().put("regid", regId).put("supa_no", me));
    }

    private static JSONObject unbind(String me, Map<String, String> p) throws Exception {
        String regId = p.get("regid");
        if (regId == null || regId.isEmpty()) {
            return answer(INVALID_PARAM, "regid is required", null);
        }
        boolean removed = me.equals(sBindings.get(regId));
        if (removed) {
            sBindings.remove(regId);
        }
        return answer(OK, "", new JSONObject().put("regid", regId).put("unbound", removed));
    }

    /** Registration ids bound to an account now (what a push for it would go to). */
    public static synchronized List<String> boundRegistrationIds(String supaNo) {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, String> e : sBindings.entrySet()) {
            if (e.getValue().equals(supaNo)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** Whether the receiver has marked the message read. */
    public static synchronized boolean isRead(String messageId) {
        for (StoredMessage m : sMessages) {
            if (String.valueOf(m.id).equals(messageId)) {
                return m.read;
            }
        }
        return false;
    }

    // ---- relations ----

    private static JSONObject relation(String path, String me, Map<String, String> p)
            throws Exception {
        String op = path.substring("/friend/".length());
        String fid = p.get("fid");
        if ("add".equals(op) || "accept".equals(op) || "refuse".equals(op) || "delete".equals(op)
                || "info".equals(op) || "find".equals(op)) {
            if (fid == null || fid.equals(me) || AccountService.userInfo(fid) == null) {
                return answer(NO_SUCH_USER, "no such user " + fid, null);
            }
        }
        long now = now();
        if ("add".equals(op)) {
            if (sFriends.containsKey(me + "|" + fid)) {
                return answer(OK, "", user(fid, REL_ACCEPTED, sFriends.get(me + "|" + fid)));
            }
            Invitation inv = waiting(me, fid);
            if (inv == null) {
                inv = new Invitation();
                inv.from = me;
                inv.to = fid;
                inv.status = REL_WAITING;
                inv.applyTime = now;
                sInvitations.add(inv);
            }
            follow(me, fid, now);
            return answer(OK, "", user(fid, inv.status, inv.applyTime));
        } else if ("accept".equals(op) || "refuse".equals(op)) {
            Invitation inv = waiting(fid, me);
            if (inv == null) {
                return answer(NO_INVITATION, "no invitation from " + fid, null);
            }
            if ("refuse".equals(op)) {
                inv.status = REL_REFUSED;
                sFollows.remove(fid + "|" + me);
                return answer(OK, "", user(fid, inv.status, inv.applyTime));
            }
            inv.status = REL_ACCEPTED;
            sFriends.put(me + "|" + fid, now);
            sFriends.put(fid + "|" + me, now);
            follow(me, fid, now);
            return answer(OK, "", user(fid, REL_ACCEPTED, now));
        } else if ("delete".equals(op)) {
            if (sFriends.remove(me + "|" + fid) == null) {
                return answer(NOT_FRIEND, fid + " is not a friend", null);
            }
            sFriends.remove(fid + "|" + me);
            sFollows.remove(me + "|" + fid);
            sFollows.remove(fid + "|" + me);
            return answer(OK, "", user(fid, REL_STRANGER, now));
        } else if ("info".equals(op)) {
            Long since = sFriends.get(me + "|" + fid);
            if (since == null) {
                return answer(NOT_FRIEND, fid + " is not a friend", null);
            }
            return answer(OK, "", user(fid, REL_ACCEPTED, since));
        } else if ("find".equals(op)) {
            Long since = sFriends.get(me + "|" + fid);
            if (since != null) {
                return answer(OK, "", user(fid, REL_ACCEPTED, since));
            }
            Invitation inv = waiting(me, fid);
            if (inv == null) {
                inv = waiting(fid, me);
            }
            return answer(OK, "", inv != null ? user(fid, inv.status, inv.applyTime)
                    : user(fid, REL_STRANGER, -1));
        } else if ("friend".equals(op)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Long> e : sFriends.entrySet()) {
                String[] pair = e.getKey().split("\\|");
                if (pair[0].equals(me)) {
                    list.put(user(pair[1], REL_ACCEPTED, e.getValue()));
                }
            }
            return answer(OK, "", list);
        } else if ("confirm_wait_me".equals(op) || "confirm_wait_him".equals(op)) {
            boolean toMe = "confirm_wait_me".equals(op);
            JSONArray list = new JSONArray();
            for (Invitation inv : sInvitations) {
                if (inv.status == REL_WAITING && (toMe ? inv.to : inv.from).equals(me)) {
                    list.put(user(toMe ? inv.from : inv.to, inv.status, inv.applyTime));
                }
            }
            return answer(OK, "", list);
        } else if ("following".equals(op) || "follower".equals(op)) {
            boolean following = "following".equals(op);
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Long> e : sFollows.entrySet()) {
                String[] pair = e.getKey().split("\\|");
                if ((following ? pair[0] : pair[1]).equals(me)) {
                    list.put(user(following ? pair[1] : pair[0], REL_STRANGER, e.getValue()));
                }
            }
            return answer(OK, "", list);
        }
        return answer(INVALID_PARAM, "unknown path " + path, null);
    }

    private static Invitation waiting(String from, String to) {
        for (Invitation inv : sInvitations) {
            if (inv.status == REL_WAITING && inv.from.equals(from) && inv.to.equals(to)) {
                return inv;
            }
        }
        return null;
    }

    private static void follow(String follower, String followed, long time) {
        if (!sFollows.containsKey(follower + "|" + followed)) {
            sFollows.put(follower + "|" + followed, time);
        }
    }

    /** A user item as the RelationSystem parsers read it. */
    private static JSONObject user(String supaNo, int relation, long time) throws Exception {
        JSONObject u = new JSONObject(AccountService.userInfo(supaNo).toString());
        u.put("relation_type", String.valueOf(relation));
        if (time >= 0) {
            u.put("apply_time", String.valueOf(time));
        }
        return u;
    }

    // ---- plumbing ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static JSONObject answer(int code, String msg, Object data) {
        try {
            JSONObject o = new JSONObject();
            o.put("error_code", code);
            o.put("error_msg", msg);
            o.put("logid", String.valueOf(System.nanoTime()));
            if (data != null) {
                o.put("data", data);
            }
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form body (key=value&amp;...) or a JSON object body; list values are joined by commas. */
    static Map<String, String> parseParams(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                Object v = json.get(k);
                if (v instanceof JSONArray) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < ((JSONArray) v).length(); i++) {
                        sb.append(i == 0 ? "" : ",").append(((JSONArray) v).get(i));
                    }
                    v = sb;
                }
                if (v != JSONObject.NULL) {
                    params.put(k, String.valueOf(v));
                }
            }
        } else {
            params.putAll(StandInServer.parseForm(text));
        }
        return params;
    }
}
