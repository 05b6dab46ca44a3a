/*
 * Replaces the shared response filter for relation requests. It still reads error_code and
 * error_msg and raises the session-timeout event on 40006. It skips the cookie-based session
 * refresh and hands the response headers to the subclass. Subclasses implement the five-argument
 * onSuccess, and markInvitationsFrom lets them update stored invitations after a reply.
 */
package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.GlobalEventNotificationApi;
import com.lanvavik.sdk.im.api.relation.RelationSystem;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class RelationResponse extends BaseJsonResponseWithFilter {


    public RelationResponse(Context context) {
        super(context);
    }
    
    @Override
    public void onResponse(boolean success, VolleyError error, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        if (!success) {
            onError(error);
        }else{

            // Missing fields, a null extraBundle on code 40006, or an exception from the
            // subclass's onSuccess all end in onError.
            try {
                int errorCode = jsonObject.getInt("error_code");
                String errorMsg = jsonObject.getString("error_msg");
                
                if(errorCode == 40006){
                    if(!extraBundle.getBoolean("status_key_use_obsolete_cookie")){
                        GlobalEventNotificationApi.sendNotification(mContext, 
                                GlobalEventNotificationApi.EVENT_TYPE_SERVER_SESSION_TIMEOUT, extraBundle);
                    }
                }

                onSuccess(errorCode, errorMsg, jsonObject, responseHeaders, extraBundle);
            } catch (Exception e) {
                onError(e);
            }
        }
    }

    public abstract void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle);
    
    /**
     * The four-argument form required by the base class is left empty; this onResponse never calls
     * it.
     */
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle){}

    /**
     * Marks the stored invitations that partner sent to the current account, still waiting (2),
     * as processed with result (1 accepted, 3 refused).
     */
    protected void markInvitationsFrom(String partner, int result) throws Exception {
        // With partner "b", a stored waiting invitation from "b" is marked, while one from another
        // partner or with a null mPartner is skipped. A null partner argument marks nothing.
        // Exceptions from the lookup or from markProcessed propagate to the caller.
        for (RelationSystem.InvitationInfo info :
                RelationSystem.InvitationInfo.getAllInvitationInfo(mContext, new int[] {2}, 0,
                        SdkUtils.FormPartBuilder.ValidState.NONE)) {
            if (info.mPartner != null && info.mPartner.equals(partner)) {
                info.markProcessed(mContext, result);
            }
        }
    }

}
