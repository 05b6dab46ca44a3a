/*
 * Bridges a profile web page to the SDK in the same way as the login bridge. Page script calls
 * onSuccess, the fields become an APUS-origin UserProfile, and a UserProfileFetchTask completes
 * it. Unlike the login bridge, it has no logout hook and no lifecycle listener.
 */
package com.telnevel.sdk.auth;

import android.webkit.JavascriptInterface;

import com.telnevel.sdk.UserProfile;
import com.telnevel.sdk.web.JsInterface;
import com.telnevel.sdk.web.WebHandler;

public class ProfileJavaScriptInterface extends JsInterface implements UserProfileFetchTask.ProfileCompleteListener {

    ProfileJavaScriptInterface(WebHandler handler, ProfileCallBack callback) {
        super(handler, callback);
    }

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
    }


    /**
     * Calls the callback directly, on whichever thread delivers the completion, with no hop to the
     * main thread; the handler is closed afterwards.
     */
    @Override
    public void onUserProfileComplete(UserProfile userProfile) {
        if(callback != null){
            callback.onSuccess(userProfile);
        }

        handler.close();
    }
}
