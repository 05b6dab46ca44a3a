/*
 * Fetches and updates a user's basic info and extra info through a lazily built UserApi, uploads
 * an avatar, and reports outcomes to a RequestCallBack on the main thread. Each request hands the
 * API a response subclass. Its onSuccess treats status 0 as success and otherwise forwards the
 * server's code and message, while onError maps exceptions to a fixed SDK failure code. Updates
 * are chained to reloads, so a successful basic or extra-info update reports freshly fetched data
 * rather than the update reply. An avatar upload runs on its own thread, then stores the returned
 * picture URL through updateUserInfo, which reloads user info before the caller hears success. All
 * delivery goes through the manager's on* helpers, which post to one main-looper Handler.
 */
package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.lanvavik.sdk.im.responses.user.UpdateExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UpdateInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserInfoResponse;
import com.telnevel.sdk.TelneVelSdk;
import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.SdkStatusCode;
import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.UserRequestResult;
import com.telnevel.sdk.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Provides a unified facility for user info requesting.
public class UserInfoManager {

    static final String LOG_TAG = "TelneVelSdk.UserInfoManager";

    /**
     * Each call builds a fresh manager, so the lazily built UserApi and the main-thread handler
     * belong to that instance alone and are not shared with other callers of this method.
     */
    public static UserInfoManager getInstatnce() {
        return new UserInfoManager();
    }

    /**
     * The response is built on the SDK's application context; the caller's context and callback
     * are carried along only to report the outcome through onUserExtInfoSuccess or
     * onUserInfoFailure.
     */
    public void requestUserExtInfo(final Context context, final RequestCallBack callback) {
        final Context applicationContext = getApplicationContext();
        getUserApi().getUserExtraInfo(new ExtInfoLoadResponse(this, applicationContext, context, callback));
    }

    /**
     * On a status-0 reply, ExtInfoUpdateResponse fetches the extra info again, so the caller's
     * success carries the reloaded data instead of the update reply.
     */
    public void updateUserExtInfo(
        final Context context,
        Map<String, String> info,
        final RequestCallBack callback
    ) {
        final Context applicationContext = getApplicationContext();
        getUserApi().updateUserExtraInfo(info, new ExtInfoUpdateResponse(this, applicationContext, context, callback));
    }

    /**
     * Created on first use with the application context and reused by later requests on this
     * manager; package-visible so the nested response and thread classes reach the same instance.
     */
    final UserApi getUserApi() {
        if (mUserApi == null) {
            mUserApi = new UserApi(getApplicationContext());
        }
        return mUserApi;
    }

    /**
     * Read from the TelneVelSdk singleton rather than from any caller, so the UserApi and the
     * extra-info responses are built on one SDK-wide context.
     */
    private Context getApplicationContext() {
        return TelneVelSdk.getInstance().getApplicationContext();
    }

    // Get all basic user information
    public void requestUserInfo(final Context context, final RequestCallBack<UserRequestResult> callback) {
        // Unlike the extra-info requests, this response is built on the caller's context.
        getUserApi().getUserInfo(new UserInfoResponse(context) {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject response, Bundle additionalData) {
                // Status 0 marks success; any other code goes to the caller unchanged with the
                // server message and a null error.
                if (statusCode == 0) {
                    // The profile starts from the current account stored on the device, then
                    // applyJsonToProfile lays the server's "data" JSON over it.
                    UserProfile userProfile = UserProfileHelper.profileFromAccount(ApusAccountManager.Account.getCurrentAccount(context));
                    UserProfileHelper.applyJsonToProfile(userProfile, Utility.getJSonFieldString(response, "data"));
                    // The result carries both the raw "data" text and the filled profile.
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
                // Transport or parse errors arrive here instead of in onSuccess and are reported
                // with the get-failure code and a fixed message.
                onUserInfoFailure(context, callback, e, SdkStatusCode.STATUS_USRE_INFO_GET_FAILURE, "Failed to Request User Info.");
            }
        });
    }

    // Update the basic part of user information
    public void updateUserInfo(
        final Context context,
        Map<String, String> info,
        final RequestCallBack callback
    ) {
        // The caller's context serves both as response context and for reporting; on status 0,
        // InfoUpdateResponse re-runs requestUserInfo, so success delivers a freshly reloaded
        // profile.
        getUserApi().updateUserInfo(info, new InfoUpdateResponse(this, context, context, callback));
    }

    /**
     * Only the "imagePath" entry of the map is read. Each call starts a new thread, so the
     * blocking upload runs off the caller's thread.
     */
    public void uploadAvatar(final Context context, Map<String, String> info, final RequestCallBack<UserRequestResult> callback) {
        final String imagePath = info.get("imagePath");
        new AvatarUploadThread(this, imagePath, context, callback).start();
    }

    /**
     * Posting to the main looper makes callbacks run on the UI thread whichever thread the
     * response arrived on; a null callback turns the call into a no-op, as in the sibling helpers.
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
     * Reloads user info after an update. If the reload fails or aborts, the caller still gets
     * success, carrying the update's own result instead of the reloaded one.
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

    /**
     * Same main-thread posting as onUserInfoSuccess, used for extra-info results.
     */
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

    /**
     * Reached from AvatarInfoUpdateCallback after the new picture URL has been stored and user
     * info reloaded.
     */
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

    /**
     * Shared failure path for every request kind; error is null when the server answered with a
     * nonzero status and non-null when an exception was caught.
     */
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

    /**
     * Posts onAbort to the main thread under the same null-callback rule.
     */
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
     * Bound to the main looper when the manager is constructed, so posted runnables run on the UI
     * thread even if the manager was built on a worker thread.
     */
    Handler main = new Handler(Looper.getMainLooper());

    private UserApi mUserApi;

    // Handles the response of the user's extra info request.
    static final class ExtInfoLoadResponse extends UserExtraInfoResponse {
        /**
         * The super constructor gets the application context for the request; the caller's context
         * is stored only to pass into the manager's reporting helpers.
         */
        ExtInfoLoadResponse(UserInfoManager manager, Context applicationContext, Context context, RequestCallBack callback) {
            super(applicationContext);
            this.manager = manager;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onSuccess(int statusCode, String message, JSONObject response, Bundle additionalData) {
            // On success the result carries the raw "data" text with a null profile, since extra
            // info is not parsed into UserProfile here.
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
            manager.onUserInfoFailure(context, callback, e, SdkStatusCode.STATUS_USRE_INFO_GET_EXT_FAILURE, "Failed to load User ext Info.");
        }
        private UserInfoManager manager;
        final private Context context;
        final private RequestCallBack callback;
    }

    // Handles the response of an extra info update and reloads the extra info on success.
    static final class ExtInfoUpdateResponse extends UpdateExtraInfoResponse {
        ExtInfoUpdateResponse(UserInfoManager manager, Context applicationContext, Context context, RequestCallBack callback) {
            super(applicationContext);
            this.manager = manager;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onSuccess(int statusCode, String message, JSONObject response, Bundle additionalData) {
            if (statusCode == 0) {
                // A nested requestUserExtInfo replaces the update reply with freshly loaded extra
                // info. Its success and failure reach the caller, while an abort of the reload
                // sends nothing.
                manager.requestUserExtInfo(context, new RequestCallBack<UserRequestResult>() {
                    @Override
                    public void onSuccess(final UserRequestResult result) {
                        manager.onUserExtInfoSuccess(context, callback, result);
                    }

                    @Override
                    public void onAbort() {

                    }

                    @Override
                    public void onFailure(Throwable e, int statusCode, String message) {
                        manager.onUserInfoFailure(context, callback, e, statusCode, message);
                    }
                });
            } else {
                // A nonzero update status is reported directly, with no reload.
                manager.onUserInfoFailure(context, callback, null, statusCode, message);
            }
        }

        @Override
        public void onError(Exception e) {
            manager.onUserInfoFailure(context, callback, e, SdkStatusCode.STATUS_USRE_INFO_UPDATE_EXT_FAILURE, "Failed to update User ext Info.");
        }
        private UserInfoManager manager;
        final private Context context;
        final private RequestCallBack callback;
    }

    // Handles the response of a user info update and reloads the user info on success.
    static final class InfoUpdateResponse extends UpdateInfoResponse {

        InfoUpdateResponse(UserInfoManager manager, Context responseContext, Context context, RequestCallBack callback) {
            super(responseContext);
            this.manager = manager;
            this.context = context;
            this.callback = callback;
        }
    
        @Override
        public void onSuccess(int statusCode, String message, JSONObject data, Bundle additionalData) {
            if (statusCode == 0) {
                // Success triggers a full user-info reload; InfoReloadCallback relays the reloaded
                // result or the reload failure to the caller.
                manager.requestUserInfo(context, new InfoReloadCallback(this, context, callback));
            } else {
                manager.onUserInfoFailure(context, callback, null, statusCode, message);
            }
        }
    
        @Override
        public void onError(Exception e) {
            manager.onUserInfoFailure(context, callback, e, SdkStatusCode.STATUS_USRE_INFO_UPDATE_FAILURE, "Failed to Update User Info.");
        }

        UserInfoManager manager;
        final private Context context;
        final private RequestCallBack callback;

    }

    // Passes the reloaded user info on to the caller of an update.
    static final class InfoReloadCallback implements RequestCallBack<UserRequestResult> {
        /**
         * The update response is kept only to reach its package-visible manager field.
         */
        InfoReloadCallback(InfoUpdateResponse updateResponse, Context context, RequestCallBack callback) {
            this.updateResponse = updateResponse;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final UserRequestResult result) {
            updateResponse.manager.onUserInfoSuccess(context, callback, result);
        }

        /**
         * Reload aborts are not passed on, so the caller receives no callback for them.
         */
        @Override
        public void onAbort() {

        }

        @Override
        public void onFailure(Throwable e, int statusCode, String message) {
            updateResponse.manager.onUserInfoFailure(context, callback, e, statusCode, message);
        }
        private InfoUpdateResponse updateResponse;
        final private Context context;
        final private RequestCallBack callback;
    }

    // Uploads the avatar image, then stores the returned picture URL in the user info.
    static final class AvatarUploadThread extends Thread {
        AvatarUploadThread(UserInfoManager manager, String imagePath, Context context, RequestCallBack callback) {
            super();
            this.manager = manager;
            this.imagePath = imagePath;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                byte[] response = manager.getUserApi().uploadAvatar(imagePath);
                // The reply bytes become a String in the platform default charset and are parsed
                // as a single JSON value; a non-object value throws ClassCastException, which the
                // outer catch reports.
                JSONTokener jsonTokener = new JSONTokener(new String(response));
                try {
                    JSONObject jObj = (JSONObject)jsonTokener.nextValue();
                    // getInt, getString and getJSONObject throw JSONException when a key is
                    // missing or has the wrong type, and the inner catch reports that as an avatar
                    // failure.
                    int statusCode = jObj.getInt("error_code");
                    String message = jObj.getString("error_msg");
                    // Example: a reply with error_code 7 and error_msg "too big" skips the upload
                    // steps and reaches the caller as status 7 with message "too big".
                    if (statusCode == 0) {
                        JSONObject imageObj = jObj.getJSONObject("data");
                        if (imageObj != null) {
                            String imageUrl = Utility.getJSonFieldString(imageObj, "upic");
                            Map<String, String> info = new HashMap<String, String>();
                            // Saving the "upic" URL through updateUserInfo chains a user-info
                            // reload, so the caller's eventual success carries the refreshed
                            // profile, not the upload reply.
                            if (imageUrl != null) {
                                info.put("upic", imageUrl);
                                manager.updateUserInfo(context, info, new AvatarInfoUpdateCallback(this, context, callback));
                            } else {
                                manager.onUserInfoFailure(context, callback, null, SdkStatusCode.STATUS_USRE_INFO_UPDATE_AVATAR_FAILURE, "Image " + imagePath + " uploaded, but not available.");
                            }
                        } else {
                            manager.onUserInfoFailure(context, callback, null, SdkStatusCode.STATUS_USRE_INFO_UPDATE_AVATAR_FAILURE, "Image " + imagePath + " uploaded, but not available.");
                        }
                    } else {
                        manager.onUserInfoFailure(context, callback, null, statusCode, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // JSON errors use the avatar failure code, with a message naming the image
                    // path.
                    manager.onUserInfoFailure(context, callback, e, SdkStatusCode.STATUS_USRE_INFO_UPDATE_AVATAR_FAILURE, "Failed to upload image " + imagePath + ".");
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The outer catch covers the upload call and the cast, so every exception is
                // reported instead of ending the thread silently.
                manager.onUserInfoFailure(context, callback, e, SdkStatusCode.STATUS_USRE_INFO_UPDATE_AVATAR_FAILURE, "Failed to upload image " + imagePath + ".");
            }
        }

        UserInfoManager manager;
        private final String imagePath;
        final private Context context;
        final private RequestCallBack callback;

    }

    // Reports the result of storing the uploaded avatar in the user info.
    static final class AvatarInfoUpdateCallback implements RequestCallBack<UserRequestResult> {
        /**
         * The upload thread is kept only to reach its manager field.
         */
        AvatarInfoUpdateCallback(AvatarUploadThread uploadThread, Context context, RequestCallBack callback) {
            this.uploadThread = uploadThread;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final UserRequestResult result) {
            // The result here is the profile reloaded after "upic" was saved.
            uploadThread.manager.onAvatarSuccess(context, callback, result);
        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onFailure(Throwable e, int statusCode, String message) {
            // A failure to store the URL, or to reload afterwards, reaches the caller with the
            // server's code and message.
            uploadThread.manager.onUserInfoFailure(context, callback, e, statusCode, message);
        }
        private AvatarUploadThread uploadThread;
        final private Context context;
        final private RequestCallBack callback;
    }
}
