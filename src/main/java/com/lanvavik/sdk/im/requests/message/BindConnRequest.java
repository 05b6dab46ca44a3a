/*
 * Posts the JSON built by MessageBaseRequest to the message host's BINDCONN_URL path, adding just
 * the registration id.
 */
package com.lanvavik.sdk.im.requests.message;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that binds the device's GCM registration id to the signed-in user.
 */
public final class BindConnRequest extends MessageBaseRequest {
    private final String registrationId;

    public BindConnRequest(Context context,
                       String registrationId,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.MessageSystem.BINDCONN_URL, l, errorListener);
        this.registrationId = registrationId;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // The only own field; the base puts app_id and platform before it and timestamp after it,
        // and sends no body if building the JSON fails.
        json.put("regid", registrationId);
    }
}
