package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;

/**
 * Reply to the relation request of the same name; the JSON goes to onSuccess as it came.
 */
public abstract class FriendListApplyingToMeResponse extends RelationResponse {

    public FriendListApplyingToMeResponse(Context context) {
        super(context);
    }
}
