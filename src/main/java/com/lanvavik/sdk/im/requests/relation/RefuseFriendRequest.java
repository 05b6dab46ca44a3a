/*
 * Sends fid and from with the common relation fields to the FRIEND_REFUSE path.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

/**
 * Request that refuses the friend request of fid.
 */
public final class RefuseFriendRequest extends RelationBaseRequest {
    private final String fid;
    private final String from;

    public RefuseFriendRequest(Context context,
                       String reason,
                       String fid,
                       String from,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.RelationSystem.FRIEND_REFUSE, reason, l, errorListener);
        this.fid = fid;
        this.from = from;
    }

    @Override
    protected void putParams(Map<String, String> map) {
        // Same two keys as the add and delete requests; only the path differs.
        map.put("fid", fid);
        map.put("from", from);
    }
}
