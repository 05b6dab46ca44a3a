package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.responses.user.UpdateInfoResponse;
import com.telnevel.sdk.RequestCallBack;

import org.json.JSONObject;

// Handles the response of a user info update and reloads the user info on success.
final class UserInfoManager$6 extends UpdateInfoResponse {

    UserInfoManager$6(UserInfoManager manager, Context responseContext, Context context, RequestCallBack callback) {
        super(responseContext);
        this.manager = manager;
        this.context = context;
        this.callback = callback;
    }
    
    @Override
    public void onSuccess(int statusCode, String message, JSONObject data, Bundle additionalData) {
        if (statusCode == 0) {
            // A successful update is followed by a full reload, so the caller's success carries
            // the up-to-date profile.
            manager.requestUserInfo(context, new UserInfoManager$6$1(this, context, callback));
        } else {
            manager.onUserInfoFailure(context, callback, null, statusCode, message);
        }
    }
    
    @Override
    public void onError(Exception e) {
        // Update errors are reported with status -5.
        manager.onUserInfoFailure(context, callback, e, -5, "Failed to Update User Info.");
    }

    UserInfoManager manager;
    final private Context context;
    final private RequestCallBack callback;

}
