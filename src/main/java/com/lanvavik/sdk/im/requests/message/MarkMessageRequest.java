/*
 * Posts to the message host's MARKMSG_URL path with the list of ids as its only own field.
 */
package com.lanvavik.sdk.im.requests.message;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that marks the given server message ids as read.
 */
public final class MarkMessageRequest extends MessageBaseRequest {
    private final List<String> msgIds;

    public MarkMessageRequest(Context context,
                       List<String> msgIds,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.MessageSystem.MARKMSG_URL, l, errorListener);
        this.msgIds = msgIds;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // Ids go as a JSON array, e.g. ["7","9"] for two ids; the list is read only when putFields
        // runs, so changes made to it before then are sent.
        json.put("msg_ids", new JSONArray(msgIds));
    }
}
