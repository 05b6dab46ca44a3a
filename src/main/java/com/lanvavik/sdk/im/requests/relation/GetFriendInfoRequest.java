/*
 * Adds a single fid to the shared relation fields and posts them to the FRIEND_INFO path.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

/**
 * Request that fetches the info of the friend fid.
 */
public final class GetFriendInfoRequest extends RelationBaseRequest {
    private final String fid;

    public GetFriendInfoRequest(Context context,
                       String reason,
                       String fid,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.RelationSystem.FRIEND_INFO, reason, l, errorListener);
        this.fid = fid;
    }

    @Override
    protected void putParams(Map<String, String> map) {
        // The only own field, put after the common fields and before timestamp and cr.
        map.put("fid", fid);
    }
}
