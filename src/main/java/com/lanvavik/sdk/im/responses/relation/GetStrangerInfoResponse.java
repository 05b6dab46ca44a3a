package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.relation.RelationSystem;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the relation request of the same name. On error code 0 the reply is parsed with
 * RelationSystem (mStatus is the relation to the current account) and the result goes to
 * onStrangerInfo; any other code goes there with a null result.
 */
public abstract class GetStrangerInfoResponse extends RelationResponse {

    public GetStrangerInfoResponse(Context context) {
        super(context);
    }

    public abstract void onStrangerInfo(int errorCode, String errorMsg,
            RelationSystem.InvitationInfo stranger);

    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        RelationSystem.InvitationInfo stranger = null;
        if (errorCode == 0) {
            try {
                stranger = RelationSystem.InvitationInfo.parseInvitation(mContext, jsonObject, false);
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        onStrangerInfo(errorCode, errorMsg, stranger);
    }
}
