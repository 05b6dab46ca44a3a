/*
 * Wire constants and helpers for push messages. TopLevelMessage names the Bundle keys and maps the
 * type label to an int code. MessageBodyParser builds and parses the nested JSON payload: an outer
 * object holds a tag and a "message" field, and that field holds the inner object as a string. The
 * inner object has a type and a body object, and parsing flattens the body into nested maps.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageProtocol {
    public static class TopLevelMessage {
        public static final String KEY_MESSAGE_TYPE = "type";
        public static final String KEY_MESSAGE_APPID = "appId";
        public static final String KEY_MESSAGE_BODY = "body";
        public static final String KEY_MESSAGE_RECEIVER = "to";
        public static final String KEY_MESSAGE_TIME = "time";

        public static final int MESSSAGE_TYPE_UNKNOWN = -1;
        public static final int MESSAGE_TYPE_SYNC = 1;
        public static final int MESSAGE_TYPE_DIRECTMSG = 2;


        public static final String LABEL_SYNC_MESSAGE = "sync";
        public static final String LABEL_DIRECT_MESSAGE = "directmsg";

        /**
         * Exact, case-sensitive match: "sync" gives 1, "directmsg" gives 2, and anything else,
         * including null or "Sync", gives -1.
         */
        public static int convertType(String rawType) {
            int result = MESSSAGE_TYPE_UNKNOWN;
            if (LABEL_SYNC_MESSAGE.equals(rawType)) {
                result = MESSAGE_TYPE_SYNC;
            } else if (LABEL_DIRECT_MESSAGE.equals(rawType)) {
                result = MESSAGE_TYPE_DIRECTMSG;
            }

            return result;
        }
    }

    public static class MessageBodyParser {
        private static final String TAG = "MessageBodyParser";
        public static final String MSG_TAG = "tag";
        public static final String MSG_MESSAGE = "message";
        public static final String MSG_BODY_TYPE = "type";
        public static final String MSG_BODY = "body";

        public static final String MSG_BODY_ADD_FRIEND = "add";
        public static final String MSG_BODY_ACCEPT_FRIEND = "accept";
        public static final String MSG_BODY_REFUSE_FRIEND = "refuse";
        public static final String MSG_BODY_DELETE_FRIEND = "delete";
        public static final String MSG_BODY_DESC = "desc";
        public static final String MSG_BODY_URL = "url";

        public static final String MSG_TAG_WALLPAPER = "wallpaper_system";
        public static final String MSG_TAG_RELATION = "relation_system";

        /**
         * The map's values are Strings or nested Maps built by parserToMap.
         */
        public static class Body {
            public Map map;
        }

        public static class MessageBody {
            public String tag;
            public String type;
            public Body body;
        }

        /**
         * Calls must go setBody, setMessage, setAll, since each step embeds the object built
         * before it; setAll reads msgObj and throws a NullPointerException if setMessage was not
         * called. Example: body {url=x}, type "add" and tag "relation_system" build
         * {"tag":"relation_system","message":"{\"type\":\"add\",\"body\":{\"url\":\"x\"}}"}.
         */
        public static class JsonBuilder {
            private JSONObject bodyObj;
            private JSONObject msgObj;
            private JSONObject allObj;

            public JsonBuilder setBody(Map<String, Object> map) {
                // Replaces any earlier body; a JSONException stops the loop and keeps the entries
                // already added.
                bodyObj = new JSONObject();
                try {
                    for (Map.Entry<String, Object> m : map.entrySet()) {
                        String key = m.getKey();
                        Object value = m.getValue();
                        bodyObj.put(key, value);
                    }
                } catch (JSONException e) {
                }

                return this;
            }

            public JsonBuilder setMessage(String type) {
                msgObj = new JSONObject();
                try {
                    msgObj.put(MSG_BODY_TYPE, type);
                    // Embeds the body object built earlier, so setBody must come first for the
                    // body to be included.
                    msgObj.put(MSG_BODY, bodyObj);
                } catch (JSONException e) {
                }

                return this;
            }

            public JsonBuilder setAll(String tag) {
                allObj = new JSONObject();
                try {
                    allObj.put(MSG_TAG, tag);
                    // The inner message is stored as a JSON string, not as a nested object, which
                    // is why parseMessage parses it a second time.
                    allObj.put(MSG_MESSAGE, msgObj.toString());
                } catch (JSONException e) {
                }

                return this;
            }

            /**
             * Returns the outermost object built: the full envelope after setAll, the inner
             * message if only setMessage ran, otherwise null.
             */
            public String build() {
                if (allObj != null) {
                    return allObj.toString();
                } else if (msgObj != null) {
                    return msgObj.toString();
                } else {
                    return null;
                }
            }
        }

        /**
         * Never returns null: empty input, input starting with "0", malformed JSON or any other
         * exception all give a fresh MessageBody whose fields are all null.
         */
        public static MessageBody parseMessage(String rawMsg) {
            MessageBody msgBody;
            if (TextUtils.isEmpty(rawMsg)) {
                return new MessageBody();
            } else if (rawMsg.startsWith("0")) {
                return new MessageBody();
            }
            try {
                JSONObject jsonObject = new JSONObject(rawMsg);
                msgBody = new MessageBody();
                msgBody.tag = jsonObject.optString(MSG_TAG);
                String messageStr = jsonObject.optString(MSG_MESSAGE);
                // A missing message leaves type and body null while tag is still set; optString
                // gives "" for a missing tag.
                if (!TextUtils.isEmpty(messageStr)) {
                    JSONObject messObj = new JSONObject(messageStr);
                    msgBody.type = messObj.optString(MSG_BODY_TYPE);
                    // The body must be a real JSON object here; a body sent as a string yields
                    // null and body stays unset.
                    JSONObject objBody = messObj.optJSONObject(MSG_BODY);
                    if (objBody != null) {
                        Body body = new Body();
                        body.map = parserToMap(objBody);
                        msgBody.body = body;
                    }
                }
            } catch (JSONException e) {
                return new MessageBody();
            } catch (Exception e) {
                return new MessageBody();
            }

            return msgBody;
        }

        /**
         * Converts every value with toString, so numbers and booleans become Strings and arrays
         * stay as their JSON text; only values wrapped in braces recurse into nested maps.
         * Example: {"a":1,"b":{"c":true}} gives {a="1", b={c="true"}}. A JSONException stops the
         * walk and returns the entries collected so far.
         */
        public static Map parserToMap(JSONObject json) {
            Map valueMap = new HashMap<>();
            Iterator<?> keyIter = json.keys();
            String key;
            String value;
            Map valueMap2;
            try {
                while (keyIter.hasNext()) {
                    key = (String) keyIter.next();
                    value = json.get(key).toString();
                    if (value.startsWith("{") && value.endsWith("}")) {
                        valueMap2 = parserToMap(new JSONObject(value));
                        valueMap.put(key, valueMap2);
                    } else {
                        valueMap.put(key, value);
                    }
                }
            } catch (JSONException e) {
            }
            return valueMap;
        }
    }

}
