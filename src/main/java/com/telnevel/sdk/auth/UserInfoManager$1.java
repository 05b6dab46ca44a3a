package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.responses.user.UserExtraInfoResponse;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.UserRequestResult;
import com.telnevel.sdk.util.Utility;

import org.json.JSONObject;

// Handles the response of the user's extra info request.
final class UserInfoManager$1 extends UserExtraInfoResponse {
    UserInfoManager$1(UserInfoManager manager, Context applicationContext, Context context, RequestCallBack callback) {
        super(applicationContext);
        this.manager = manager;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, String message, JSONObject response, Bundle additionalData) {
        // Only status 0 yields a result; the profile is null because only the raw "data" string is
        // passed back.
        if (statusCode == 0) {
            UserRequestResult result = new UserRequestResult(
                statusCode,
                message,
                Utility.getJSonFieldString(response, "data"),
                null);
            manager.onUserExtInfoSuccess(context, callback, result);
        } else {
            manager.onUserInfoFailure(context, callback, null, statusCode, message);
        }
    }
    @Override
    public void onError(Exception e) {
        // Load errors are reported with status -6.
        manager.onUserInfoFailure(context, callback, e, -6, "Failed to load User ext Info.");
    }
    private UserInfoManager manager;
    final private Context context;
    final private RequestCallBack callback;
}
