package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.relation.RelationSystem;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem, stored as the current account's sent invitation, and the result goes to
 * onFriendAdded; any other code goes there with a null result.
 */
public abstract class AddFriendResponse extends RelationResponse {

    public AddFriendResponse(Context context) {
        super(context);
    }

    public abstract void onFriendAdded(int errorCode, String errorMsg,
            RelationSystem.InvitationInfo invitation);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        RelationSystem.InvitationInfo invitation = null;
        if (errorCode == 0) {
            try {
                invitation = RelationSystem.InvitationInfo.parseInvitation(mContext, jsonObject, false);
                invitation.persist(mContext);
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onFriendAdded(errorCode, errorMsg, invitation);
    }
}
