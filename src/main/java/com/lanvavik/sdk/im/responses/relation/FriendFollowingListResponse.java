package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;

/**
 * Reply to the relation request of the same name; the JSON goes to onSuccess as it came.
 */
public abstract class FriendFollowingListResponse extends RelationResponse {

    public FriendFollowingListResponse(Context context) {
        super(context);
    }
}
