package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.relation.RelationSystem;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem (the invitation from them marked refused) and the result goes to onFriendRefused;
 * any other code goes there with a null result.
 */
public abstract class RefuseFriendResponse extends RelationResponse {

    public RefuseFriendResponse(Context context) {
        super(context);
    }

    public abstract void onFriendRefused(int errorCode, String errorMsg,
            RelationSystem.InvitationInfo invitation);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        RelationSystem.InvitationInfo invitation = null;
        if (errorCode == 0) {
            try {
                invitation = RelationSystem.InvitationInfo.parseInvitation(mContext, jsonObject, true);
                markInvitationsFrom(invitation.mPartner, 3);
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onFriendRefused(errorCode, errorMsg, invitation);
    }
}
