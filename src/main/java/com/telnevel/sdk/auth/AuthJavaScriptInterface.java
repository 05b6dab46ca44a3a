/*
 * Bridges a login web page to the SDK. Page script calls onSuccess with the signed-in fields,
 * which become an APUS-origin UserProfile handed to a UserProfileFetchTask. Its completion comes
 * back through onUserProfileComplete, which reports to the callback and closes the web handler.
 * Failure and logout calls report and close at once.
 */
package com.telnevel.sdk.auth;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.web.JsInterface;
import com.telnevel.sdk.web.WebHandler;

public class AuthJavaScriptInterface extends JsInterface implements UserProfileFetchTask.ProfileCompleteListener {

    /**
     * Bound to the main looper, so success callbacks run on the UI thread.
     */
    Handler main = new Handler(Looper.getMainLooper());

    Lifecycle authCompleteListener;

    AuthJavaScriptInterface(WebHandler handler, AuthCallBack callback, Lifecycle authCompleteListener) {
        super(handler, callback);
        this.authCompleteListener = authCompleteListener;
    }

    /**
     * Builds the profile but reports nothing here; this object is the task's listener, so the
     * result comes back later.
     */
    @JavascriptInterface
    public void onSuccess(String token, String openId, String name, String avatar, String email, String gender, String mobile, String nickName, String area, int typeId) {
        UserProfile profile = new UserProfile();
        profile.setOpenId(openId);
        profile.setName(name);
        profile.setAvatar(avatar);
        profile.setEmail(email);
        profile.setGender(gender);
        profile.setMobile(mobile);
        profile.setNickName(nickName);
        profile.setArea(area);
        profile.setTypeId(typeId);
        profile.setToken(token);
        profile.setUserOrigin(UserProfile.ORIGIN_APUS);

        UserProfileFetchTask task = new UserProfileFetchTask();
        task.setListener(this);
        task.execute(profile);
    }

    @JavascriptInterface
    public void onFailuer(String display, int errorCode, String description) {

        if(callback != null){
            callback.onFailure(null, errorCode, description);
        }

        handler.close();
        if (null!=authCompleteListener){
        Lifecycle listener = authCompleteListener;}
    }

    /**
     * Clears the stored user, so AuthManager.hasSignedIn returns false afterwards.
     */
    @JavascriptInterface
    public void onLogoutSuccess(){
        ((AuthCallBack)callback).onLogout();
        AuthManager.setCurrentUser(null);
        handler.close();
    }


    @Override
    public void onUserProfileComplete(final UserProfile userProfile) {
        if(callback != null){
            // Posted, not called, so the handler is closed before the callback runs.
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(userProfile);
                }
            });
        }

        handler.close();

        if (null!=authCompleteListener){
        Lifecycle listener = authCompleteListener;}
    }
}
