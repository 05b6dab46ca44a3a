package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;

/**
 * Reply to the relation request of the same name; the JSON goes to onSuccess as it came.
 */
public abstract class GetFriendInfoResponse extends RelationResponse {

    public GetFriendInfoResponse(Context context) {
        super(context);
    }
}
