/*
 * Posts to the message host's SENDMSG_URL path with the receiver and the message body as its own
 * fields.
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
 * Request that sends one base64 message body to the user receiverId.
 */
public final class SendMessageRequest extends MessageBaseRequest {
    private final String receiverId;
    private final String base64Body;

    public SendMessageRequest(Context context,
                       String receiverId,
                       String base64Body,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.MessageSystem.SENDMSG_URL, l, errorListener);
        this.receiverId = receiverId;
        this.base64Body = base64Body;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // Keys "to" and "message"; the body string goes out as given, with no encoding or check
        // done here.
        json.put("to", receiverId);
        json.put("message", base64Body);
    }
}
