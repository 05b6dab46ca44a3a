package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.relation.RelationSystem;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem, each stored as an invitation the current account sent, and the result goes to
 * onApplyingToOthersList; any other code goes there with a null result.
 */
public abstract class FriendListApplyingToOthersResponse extends RelationResponse {

    public FriendListApplyingToOthersResponse(Context context) {
        super(context);
    }

    public abstract void onApplyingToOthersList(int errorCode, String errorMsg,
            List<RelationSystem.InvitationInfo> invitations);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        List<RelationSystem.InvitationInfo> invitations = null;
        if (errorCode == 0) {
            try {
                invitations = RelationSystem.InvitationInfo.parseInvitationList(mContext, jsonObject,
                        false);
                for (RelationSystem.InvitationInfo invitation : invitations) {
                    invitation.persist(mContext);
                }
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onApplyingToOthersList(errorCode, errorMsg, invitations);
    }
}
