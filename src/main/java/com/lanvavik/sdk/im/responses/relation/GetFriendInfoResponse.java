package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.relation.RelationSystem;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem, the stored friend updated, and the result goes to onFriendInfo; any other code
 * goes there with a null result.
 */
public abstract class GetFriendInfoResponse extends RelationResponse {

    public GetFriendInfoResponse(Context context) {
        super(context);
    }

    public abstract void onFriendInfo(int errorCode, String errorMsg,
            RelationSystem.FriendInfo friend);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        RelationSystem.FriendInfo friend = null;
        if (errorCode == 0) {
            try {
                friend = RelationSystem.FriendInfo.parseFriend(mContext,
                        jsonObject.getJSONObject("data"));
                friend.updateFriend(mContext);
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onFriendInfo(errorCode, errorMsg, friend);
    }
}
