package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.relation.RelationSystem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem, stored as the current account's friends (stored ones not in it marked as no
 * friend), and the result goes to onFriendList; any other code goes there with a null result.
 */
public abstract class GetFriendListResponse extends RelationResponse {

    public GetFriendListResponse(Context context) {
        super(context);
    }

    public abstract void onFriendList(int errorCode, String errorMsg,
            List<RelationSystem.FriendInfo> friends);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        List<RelationSystem.FriendInfo> friends = null;
        if (errorCode == 0) {
            try {
                friends = RelationSystem.FriendInfo.parseFriendInfoList(mContext, jsonObject);
                List<String> ids = new ArrayList<String>();
                for (RelationSystem.FriendInfo friend : friends) {
                    friend.addFriend(mContext);
                    ids.add(friend.mFriendSupaNo);
                }
                for (RelationSystem.FriendInfo stored :
                        RelationSystem.FriendInfo.getAllFriends(mContext)) {
                    if (!ids.contains(stored.mFriendSupaNo)) {
                        stored.deleteFriend(mContext);
                    }
                }
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onFriendList(errorCode, errorMsg, friends);
    }
}
