/*
 * Adds fid, from and a boolean flag to the common relation form fields and posts them to the
 * FRIEND_ACCEPT path.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

/**
 * Request that accepts the friend request of fid.
 */
public final class AcceptFriendRequest extends RelationBaseRequest {
    private final String fid;
    private final String from;
    private final boolean isPfu;

    public AcceptFriendRequest(Context context,
                       String reason,
                       String fid,
                       String from,
                       boolean isPfu,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.RelationSystem.FRIEND_ACCEPT, reason, l, errorListener);
        this.fid = fid;
        this.from = from;
        this.isPfu = isPfu;
    }

    @Override
    protected void putParams(Map<String, String> map) {
        map.put("fid", fid);
        map.put("from", from);
        // String.valueOf turns the flag into "true" or "false".
        map.put("is_pfu", String.valueOf(isPfu));
    }
}
