/*
 * Posts to the FRIEND_CONFIRM_WAIT_HIM path carrying only the shared relation fields.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

/**
 * Request that lists the user's own friend requests still awaiting the other side.
 */
public final class GetApplyingFriendListRequest extends RelationBaseRequest {
    public GetApplyingFriendListRequest(Context context,
                       String reason,
                       ResponseListener<ResponseObject> l,
                       Response.ErrorListener errorListener) {
        super(context, Constants.RelationSystem.FRIEND_CONFIRM_WAIT_HIM, reason, l, errorListener);
    }

    /**
     * Left empty on purpose of the query shape: no own field is needed for this list.
     */
    @Override
    protected void putParams(Map<String, String> map) {
    }
}
