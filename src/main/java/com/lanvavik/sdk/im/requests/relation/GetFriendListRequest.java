/*
 * Posts to the FRIEND_FRIEND path with no own fields.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

/**
 * Request that lists the friends.
 */
public final class GetFriendListRequest extends RelationBaseRequest {
    public GetFriendListRequest(Context context,
                       String reason,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.RelationSystem.FRIEND_FRIEND, reason, l, errorListener);
    }

    /**
     * Empty, so the request is made up of the base's common fields alone.
     */
    @Override
    protected void putParams(Map<String, String> map) {
    }
}
