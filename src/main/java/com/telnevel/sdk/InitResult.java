/*
 * Holds the result of SDK initialization and, when constructed, pulls a client id out of the data
 * string if that string parses as a JSON object; otherwise getClientId returns null.
 */
package com.telnevel.sdk;

import com.telnevel.sdk.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InitResult extends CallBackResult {
    String clientId = null;

    public InitResult(int code, String message, String data) {
        super(code, message, data);

        clientId = pickClientId(data);
    }

    private static String pickClientId(String s) {
        // Null data is tokenized as an empty string, and any JSONException below is printed and
        // leaves the id null.
        JSONTokener jsonTokener = new JSONTokener(s == null ? "" : s);
        String clientId = null;
        try {
            // A top-level JSON value that is not an object (array, string, number, null) carries
            // no client id.
            Object value = jsonTokener.nextValue();

            if (value instanceof JSONObject) {
                clientId = Utility.getJSonFieldString((JSONObject) value, "clientId", null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
