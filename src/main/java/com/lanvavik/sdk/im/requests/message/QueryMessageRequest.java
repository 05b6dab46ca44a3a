/*
 * Posts to the message host's QUERYMSG_URL path with both id bounds and a limit as its own fields.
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
 * Request that fetches the user's messages between minId and maxId (either may be null), at most limit.
 */
public final class QueryMessageRequest extends MessageBaseRequest {
    private final String minId;
    private final String maxId;
    private final int limit;

    public QueryMessageRequest(Context context,
                       String minId,
                       String maxId,
                       int limit,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.MessageSystem.QUERYMSG_URL, l, errorListener);
        this.minId = minId;
        this.maxId = maxId;
        this.limit = limit;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // JSONObject.put with a null value removes the key, so a null bound leaves min_msgid or
        // max_msgid out of the body.
        json.put("min_msgid", minId);
        json.put("max_msgid", maxId);
        // Sent as a JSON number; no range check is made here, so zero or a negative value goes out
        // as given.
        json.put("limit", limit);
    }
}
