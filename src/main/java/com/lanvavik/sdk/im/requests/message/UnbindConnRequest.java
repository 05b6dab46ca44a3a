/*
 * Posts the registration id to the message host's UNBINDCONN_URL path and overrides three
 * base-class hooks to return the obsolete values stored by its setters.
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
 * Request that unbinds a GCM registration id. With an obsolete uid set, it is signed with that
 * earlier account's sid (uid), identity (token) and random (GCM channel) instead of the current
 * account's.
 */
public final class UnbindConnRequest extends MessageBaseRequest {
    private final String registrationId;
    /**
     * All three start as null and are not final, so each can be set after construction; a setter
     * left uncalled leaves its hook returning null.
     */
    private String obsoleteUid = null;
    private String obsoleteToken = null;
    private String obsoleteGcmChannel = null;

    public UnbindConnRequest(Context context,
                       String registrationId,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.MessageSystem.UNBINDCONN_URL, l, errorListener);
        this.registrationId = registrationId;
    }

    public void setObsoleteUid(String uid) {
        obsoleteUid = uid;
    }

    public void setObsoleteToken(String token) {
        obsoleteToken = token;
    }

    public void setObsoleteGcmChannel(String channel) {
        obsoleteGcmChannel = channel;
    }

    /**
     * Returns the stored value unchanged, null until setObsoleteUid runs.
     */
    @Override
    protected String getObsoleteCookie() {
        return obsoleteUid;
    }

    @Override
    protected String getObsoleteKey() {
        return obsoleteToken;
    }

    @Override
    protected String getObsoleteRandom() {
        return obsoleteGcmChannel;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("regid", registrationId);
    }
}
