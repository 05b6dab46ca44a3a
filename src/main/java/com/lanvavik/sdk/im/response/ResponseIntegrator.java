package com.lanvavik.sdk.im.response;

import android.os.Bundle;

import com.android.volley.VolleyError;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * One callback for both outcomes of a request: success with the JSON and headers, or the error.
 */
public interface ResponseIntegrator {
    void onResponse(boolean success, VolleyError error, JSONObject json, Header[] headers,
            Bundle extra);
}
