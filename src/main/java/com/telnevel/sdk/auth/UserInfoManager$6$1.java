package com.telnevel.sdk.auth;

import android.content.Context;

import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.UserRequestResult;

// Passes the reloaded user info on to the caller of an update.
final class UserInfoManager$6$1 implements RequestCallBack<UserRequestResult> {
    UserInfoManager$6$1(UserInfoManager$6 updateResponse, Context context, RequestCallBack callback) {
        this.updateResponse = updateResponse;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final UserRequestResult result) {
        // The caller receives the freshly reloaded profile instead of the bare update reply.
        updateResponse.manager.onUserInfoSuccess(context, callback, result);
    }

    /**
     * An aborted reload is dropped and the caller is never notified.
     */
    @Override
    public void onAbort() {

    }

    @Override
    public void onFailure(Throwable e, int statusCode, String message) {
        // A reload failure is reported as a failure, even though the update itself already
        // succeeded.
        updateResponse.manager.onUserInfoFailure(context, callback, e, statusCode, message);
    }
    private UserInfoManager$6 updateResponse;
    final private Context context;
    final private RequestCallBack callback;
}
