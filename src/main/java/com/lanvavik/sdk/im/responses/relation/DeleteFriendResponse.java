package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.relation.RelationSystem;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem (the stored friend marked as no friend) and the result goes to onFriendDeleted;
 * any other code goes there with a null result.
 */
public abstract class DeleteFriendResponse extends RelationResponse {

    public DeleteFriendResponse(Context context) {
        super(context);
    }

    public abstract void onFriendDeleted(int errorCode, String errorMsg,
            RelationSystem.FriendInfo friend);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        RelationSystem.FriendInfo friend = null;
        if (errorCode == 0) {
            try {
                friend = RelationSystem.FriendInfo.parseFriend(mContext,
                        jsonObject.getJSONObject("data"));
                RelationSystem.FriendInfo stored = RelationSystem.FriendInfo.searchFriend(mContext,
                        friend.mFriendSupaNo);
                if (stored != null) {
                    stored.deleteFriend(mContext);
                }
                friend.mRelationStatus = 0;
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onFriendDeleted(errorCode, errorMsg, friend);
    }
}
