/*
 * Carries a registration id and an optional client id to the path it is given. It passes the path
 * and listeners to MessageBaseRequest and adds its two fields through putFields.
 */
package com.wasp.sdk.push.api;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.requests.message.MessageBaseRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds or unbinds the device's registration id for push (Constants.PushSystem paths), with the
 * client id when there is one.
 */
final class PushConnRequest extends MessageBaseRequest {
    private final String clientId;
    private final String registrationId;

    PushConnRequest(Context context, String path, String clientId, String registrationId,
                    ResponseListener<ResponseObject> listener, Response.ErrorListener errorListener) {
        super(context, path, listener, errorListener);
        this.clientId = clientId;
        this.registrationId = registrationId;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("regid", registrationId);
        // An unbind passes a null client id, and JSONObject.put with a null value removes the key,
        // so that body has no client_id at all.
        json.put("client_id", clientId);
    }
}
