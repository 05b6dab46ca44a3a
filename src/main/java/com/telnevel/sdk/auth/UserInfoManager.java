package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.lanvavik.sdk.im.responses.user.UserInfoResponse;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.UserRequestResult;
import com.telnevel.sdk.util.Utility;

import java.util.Map;

import org.json.JSONObject;

// Provides a unified facility for user info requesting.
public class UserInfoManager {

    static final String LOG_TAG = "TelneVelSdk.UserInfoManager";

    /**
     * Each call builds a new manager with its own cached UserApi; nothing here is shared between
     * callers.
     */
    public static UserInfoManager getInstatnce() {
        return new UserInfoManager();
    }

    public void requestUserExtInfo(final Context context, final RequestCallBack callback) {
        final Context applicationContext = getApplicationContext();
        // The response object is built on the SDK's application context, while the caller's
        // context is only handed through to the callbacks.
        getUserApi().getUserExtraInfo(new UserInfoManager$1(this, applicationContext, context, callback));
    }

    public void updateUserExtInfo(
        final Context context,
        Map<String, String> info,
        final RequestCallBack callback
    ) {
        final Context applicationContext = getApplicationContext();
        // On success the extra info is fetched again, so the callback receives the stored values
        // rather than the update reply.
        getUserApi().updateUserExtraInfo(info, new UserInfoManager$4(this, applicationContext, context, callback));
    }

    /**
     * Created lazily on first use and then reused; there is no locking, so concurrent first calls
     * may each build one.
     */
    final UserApi getUserApi() {
        if (mUserApi == null) {
            mUserApi = new UserApi(getApplicationContext());
        }
        return mUserApi;
    }

    private Context getApplicationContext() {
        return TelneVelSdk.getInstance().getApplicationContext();
    }

    // Get all basic user information
    public void requestUserInfo(final Context context, final RequestCallBack<UserRequestResult> callback) {
        // Status 0 means success; any other status is reported as a failure carrying the server's
        // message.
        getUserApi().getUserInfo(new UserInfoResponse(context) {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject response, Bundle additionalData) {
                if (statusCode == 0) {
                    // The profile starts from the current account and is then overlaid with the
                    // returned "data" field.
                    UserProfile userProfile = UserProfileHelper.profileFromAccount(ApusAccountManager.Account.getCurrentAccount(context));
                    UserProfileHelper.applyJsonToProfile(userProfile, Utility.getJSonFieldString(response, "data"));
                    UserRequestResult result = new UserRequestResult(
                        statusCode,
                        message,
                        Utility.getJSonFieldString(response, "data"),
                        userProfile);
                    onUserInfoSuccess(context, callback, result);
                } else {
                    onUserInfoFailure(context, callback, null, statusCode, message);
                }
            }
            @Override
            public void onError(Exception e) {
                // Network or parse errors are reported with status -4.
                onUserInfoFailure(context, callback, e, -4, "Failed to Request User Info.");
            }
        });
    }

    // Update the basic part of user information
    public void updateUserInfo(
        final Context context,
        Map<String, String> info,
        final RequestCallBack callback
    ) {
        // The caller's context serves both as the response context and as the context passed to
        // callbacks.
        getUserApi().updateUserInfo(info, new UserInfoManager$6(this, context, context, callback));
    }

    public void uploadAvatar(final Context context, Map<String, String> info, final RequestCallBack<UserRequestResult> callback) {
        // A missing "imagePath" key gives null, which is passed on to the upload as it is.
        final String imagePath = info.get("imagePath");
        // The upload runs on a new thread because it blocks; results still reach the callback on
        // the main thread.
        new UserInfoManager$7(this, imagePath, context, callback).start();
    }

    /**
     * All callbacks are posted to the main looper, so callers may touch the UI from them; a null
     * callback is silently skipped.
     */
    protected void onUserInfoSuccess(final Context context, final ICallBack callback, final RequestResult result) {
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    /**
     * After an update, a reload is tried, but the caller always gets success: the reloaded result
     * if it works, otherwise the update's own result.
     */
    protected void onUpdateUserInfoSuccess(final Context context, final ICallBack callback, final RequestResult result) {
        requestUserInfo(context, (RequestCallBack) new RequestCallBack<RequestResult>(){

            @Override
            public void onSuccess(RequestResult result) {
                onUserInfoSuccess(context, callback, result);
            }
            
            @Override
            public void onFailure(Throwable e, int statusCode, String message) {
                // Even fail here, it is still good update.
                onUserInfoSuccess(context, callback, result);
            }
            
            @Override
            public void onAbort() {
                // Even abort here, it is still good update.
                onUserInfoSuccess(context, callback, result);
            }
        });
    }

    protected void onUserExtInfoSuccess(final Context context, final ICallBack callback, final RequestResult result) {
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    protected void onAvatarSuccess(final Context context, final ICallBack callback, final RequestResult result) {
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    protected void onUserInfoFailure(final Context context, final ICallBack callback, final Throwable error, final int statusCode, final String message) {
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(error, statusCode, message);
                }
            });
        }
    }

    protected void onUserInfoAbort(final Context context, final ICallBack callback) {
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAbort();
                }
            });
        }

    }

    /**
     * Bound to the main looper so every callback runs on the UI thread, whichever thread finished
     * the request.
     */
    Handler main = new Handler(Looper.getMainLooper());

    private UserApi mUserApi;
}
