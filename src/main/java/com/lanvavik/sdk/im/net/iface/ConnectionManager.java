/*
 * Sends bind and unbind requests for a push registration id to the server. Each method first
 * validates the id. If it is empty or 512 characters or longer, the method reports an
 * InvalidParamException through the callback and stops. Otherwise it takes the Volley listeners
 * from the callback and adds a request to the shared GlobalRequestQueue obtained from the stored
 * Context, and results arrive later through those listeners.
 */
package com.lanvavik.sdk.im.net.iface;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.requests.message.BindConnRequest;
import com.lanvavik.sdk.im.requests.message.UnbindConnRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.responses.message.BindConnResponse;
import com.lanvavik.sdk.im.responses.message.UnbindConnResponse;

public class ConnectionManager {
    /**
     * The Context passed to every request and used to get the shared queue.
     */
    Context mContext = null;

    public ConnectionManager(Context context) {
        mContext = context;
    }

    /**
     * The length limit is exclusive: an id of 511 characters passes and one of 512 fails.
     */
    public void bindConn(String registrationId, BindConnResponse callback) {

        // validate params
        if (TextUtils.isEmpty(registrationId) || registrationId.length() >= 512) {
            if (callback != null) {
                callback.onError(new InvalidParamException("Registration id is invalid : " + registrationId));
            }
            return;
        }

        ResponseListener responseListener = null;
        Response.ErrorListener errorListener = null;

        // Without a callback the request is still sent, with null listeners, so its outcome is not
        // reported to anyone.
        if (callback != null) {
            responseListener = callback.getResponseListener();
            errorListener = callback.getErrorListener();
        }

        BindConnRequest request = new BindConnRequest(mContext, registrationId, responseListener, errorListener);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    public void unBindConn(String registrationId, UnbindConnResponse callback) {
        if (TextUtils.isEmpty(registrationId) || registrationId.length() >= 512) {
            if (callback != null) {
                callback.onError(new InvalidParamException("Registration id is invalid : " + registrationId));
            }
            return;
        }

        ResponseListener responseListener = null;
        Response.ErrorListener errorListener = null;

        if (callback != null) {
            responseListener = callback.getResponseListener();
            errorListener = callback.getErrorListener();
        }

        UnbindConnRequest request = new UnbindConnRequest(mContext, registrationId, responseListener, errorListener);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * Unbinds a registration that belongs to a previous account; only the registration id is
     * validated, so uid, token and channel may be null or empty.
     */
    public void unBindConnWithObsoleteAccount(String obsoleteRegistration, String obsoleteUid,
                                              String obsoleteToken, String obsoleteGcmChannel, UnbindConnResponse callback) {
        if (TextUtils.isEmpty(obsoleteRegistration) || obsoleteRegistration.length() >= 512) {
            if (callback != null) {
                callback.onError(new InvalidParamException("Registration id is invalid : " + obsoleteRegistration));
            }
            return;
        }

        ResponseListener responseListener = null;
        Response.ErrorListener errorListener = null;

        if (callback != null) {
            responseListener = callback.getResponseListener();
            errorListener = callback.getErrorListener();
        }

        UnbindConnRequest request = new UnbindConnRequest(mContext, obsoleteRegistration, responseListener, errorListener);
        // The previous-account fields must be set before the request is added to the queue below.
        request.setObsoleteUid(obsoleteUid);
        request.setObsoleteToken(obsoleteToken);
        request.setObsoleteGcmChannel(obsoleteGcmChannel);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }
}
