package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.relation.RelationSystem;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem, stored as the current account's friend (the invitation from them marked
 * accepted), and the result goes to onFriendAccepted; any other code goes there with a null
 * result.
 */
public abstract class AcceptFriendResponse extends RelationResponse {

    public AcceptFriendResponse(Context context) {
        super(context);
    }

    public abstract void onFriendAccepted(int errorCode, String errorMsg,
            RelationSystem.FriendInfo friend);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        RelationSystem.FriendInfo friend = null;
        if (errorCode == 0) {
            try {
                friend = RelationSystem.FriendInfo.parseFriend(mContext,
                        jsonObject.getJSONObject("data"));
                friend.addFriend(mContext);
                markInvitationsFrom(friend.mFriendSupaNo, 1);
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onFriendAccepted(errorCode, errorMsg, friend);
    }
}
