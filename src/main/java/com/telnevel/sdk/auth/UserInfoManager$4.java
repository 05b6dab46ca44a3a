package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.responses.user.UpdateExtraInfoResponse;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.UserRequestResult;

import org.json.JSONObject;

// Handles the response of an extra info update and reloads the extra info on success.
final class UserInfoManager$4 extends UpdateExtraInfoResponse {
    UserInfoManager$4(UserInfoManager manager, Context applicationContext, Context context, RequestCallBack callback) {
        super(applicationContext);
        this.manager = manager;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, String message, JSONObject response, Bundle additionalData) {
        if (statusCode == 0) {
            // Once the update is accepted, the extra info is fetched again and that result, not
            // the update reply, goes to the caller.
            manager.requestUserExtInfo(context, new RequestCallBack<UserRequestResult>() {
                @Override
                public void onSuccess(final UserRequestResult result) {
                    manager.onUserExtInfoSuccess(context, callback, result);
                }

                // An abort of the reload is dropped, so the caller gets no callback at all in that
                // case.
                @Override
                public void onAbort() {

                }

                @Override
                public void onFailure(Throwable e, int statusCode, String message) {
                    manager.onUserInfoFailure(context, callback, e, statusCode, message);
                }
            });
        } else {
            manager.onUserInfoFailure(context, callback, null, statusCode, message);
        }
    }

    @Override
    public void onError(Exception e) {
        // Update errors are reported with status -7, distinct from the -6 used for load errors.
        manager.onUserInfoFailure(context, callback, e, -7, "Failed to update User ext Info.");
    }
    private UserInfoManager manager;
    final private Context context;
    final private RequestCallBack callback;
}
