package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.api.relation.RelationSystem;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem, each stored as a follow, and the result goes to onFollowingList; any other code
 * goes there with a null result.
 */
public abstract class FriendFollowingListResponse extends RelationResponse {

    public FriendFollowingListResponse(Context context) {
        super(context);
    }

    public abstract void onFollowingList(int errorCode, String errorMsg,
            List<RelationSystem.FollowInfo> follows);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        List<RelationSystem.FollowInfo> follows = null;
        if (errorCode == 0) {
            try {
                follows = RelationSystem.FollowInfo.parseFollowInfoList(mContext, jsonObject,
                        SdkUtils.MessageActions.FollowType.COL_FRIEND_FOLLOWING);
                for (RelationSystem.FollowInfo follow : follows) {
                    follow.addFriend(mContext);
                }
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onFollowingList(errorCode, errorMsg, follows);
    }
}
