/*
 * Stand-in for the game's push server, which is not to be had: the push system's paths of
 * Constants.PushSystem, broadcast/binddevice and broadcast/unbinddevice, beside the IM ones. It
 * keeps the bound devices (registration id -> account and client id). Its sending side (what the
 * operators' console and the IM server do) is called by tests: a push to a bound device is held as
 * a message for the device's account in the IM part's store (so msg/receive hands it out and
 * msg/markmsg marks it) and announced to the device through the GCM stand-in; an IM notice
 * ("directmsg") goes to the registration ids an account bound on msg/bindconn. The paths take the IM part's signed
 * session and answer as it does ({error_code, error_msg, logid, data}).
 */
package standin;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PushService {
    /** The sender a push message names. */
    public static final String SENDER = "broadcast";

    static final class Device {
        String account;
        String clientId;
    }

    /** registration id -> bound device. */
    private static final Map<String, Device> sDevices = new LinkedHashMap<String, Device>();

    private PushService() {
    }

    static void register(HttpServer server) {
        server.createContext("/broadcast/binddevice", ImService.handler(new ImService.Action() {
            public JSONObject run(String me, Map<String, String> p) throws Exception {
                return bind(me, p);
            }
        }));
        server.createContext("/broadcast/unbinddevice", ImService.handler(new ImService.Action() {
            public JSONObject run(String me, Map<String, String> p) throws Exception {
                return unbind(me, p);
            }
        }));
    }

    /** A device binds with its registration id and the client id the app registered for. */
    private static JSONObject bind(String me, Map<String, String> p) throws Exception {
        String regId = p.get("regid");
        String clientId = p.get("client_id");
        if (regId == null || regId.isEmpty() || clientId == null || clientId.isEmpty()) {
            return ImService.answer(ImService.INVALID_PARAM, "regid and client_id are required",
                    null);
        }
        Device d = new Device();
        d.account = me;
        d.clientId = clientId;
        sDevices.put(regId, d);
        return ImService.answer(ImService.OK, "", new JSONObject().put("regid", regId)
                .put("client_id", clientId));
    }

    private static JSONObject unbind(String me, Map<String, String> p) throws Exception {
        String regId = p.get("regid");
        if (regId == null || regId.isEmpty()) {
            return ImService.answer(ImService.INVALID_PARAM, "regid is required", null);
        }
        Device d = sDevices.get(regId);
        boolean removed = d != null && d.account.equals(me);
        if (removed) {
            sDevices.remove(regId);
        }
        return ImService.answer(ImService.OK, "", new JSONObject().put("regid", regId)
                .put("unbound", removed));
    }

    /** The client id a registration id is bound with now, or null when it is not bound. */
    public static String boundClientId(String regId) {
        synchronized (ImService.class) {
            Device d = sDevices.get(regId);
            return d == null ? null : d.clientId;
        }
    }

    /**
     * Sends a push to one bound device: held for the device's account, then announced by GCM with
     * its message id. False when the id is not bound (nothing is held) or GCM has no app for it.
     */
    public static boolean push(String regId, String body) {
        synchronized (ImService.class) {
            Device d = sDevices.get(regId);
            if (d == null) {
                return false;
            }
            ImService.StoredMessage m = ImService.store(SENDER, d.account, Base64.getEncoder()
                    .encodeToString(body.getBytes(StandardCharsets.UTF_8)));
            Map<String, String> data = new HashMap<String, String>();
            data.put("type", "broadcast");
            data.put("body", body);
            data.put("to", d.account);
            data.put("messageId", String.valueOf(m.id));
            return GoogleCloudMessaging.send(regId, data);
        }
    }

    /**
     * Sends an IM notice to the registration ids bound to an account; returns how many GCM
     * delivered.
     */
    public static int notice(String supaNo, String body) {
        int n = 0;
        for (String regId : ImService.boundRegistrationIds(supaNo)) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("type", "directmsg");
            data.put("body", body);
            data.put("to", supaNo);
            n += GoogleCloudMessaging.send(regId, data) ? 1 : 0;
        }
        return n;
    }
}
