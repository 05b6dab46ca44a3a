/*
 * Stand-in for the Facebook SDK's GraphResponse (the Facebook SDK is not to be had here): the JSON the
 * stand-in Graph API answered, or null when it refused the request.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
