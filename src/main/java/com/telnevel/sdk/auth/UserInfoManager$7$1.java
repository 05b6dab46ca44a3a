package com.telnevel.sdk.auth;

import android.content.Context;

import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.UserRequestResult;

// Reports the result of storing the uploaded avatar in the user info.
final class UserInfoManager$7$1 implements RequestCallBack<UserRequestResult> {
    UserInfoManager$7$1(UserInfoManager$7 uploadThread, Context context, RequestCallBack callback) {
        this.uploadThread = uploadThread;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final UserRequestResult result) {
        // Success here means the new picture URL was also saved in the user info.
        uploadThread.manager.onAvatarSuccess(context, callback, result);
    }

    /**
     * An abort is dropped without notifying the caller.
     */
    @Override
    public void onAbort() {

    }

    @Override
    public void onFailure(Throwable e, int statusCode, String message) {
        // The image may already be uploaded even though this reports a failure.
        uploadThread.manager.onUserInfoFailure(context, callback, e, statusCode, message);
    }
    private UserInfoManager$7 uploadThread;
    final private Context context;
    final private RequestCallBack callback;
}
