/*
 * Stand-in for the Facebook SDK's LoginManager (the Facebook SDK is not to be had here). Logging in
 * signs in this install's stand-in Facebook user at once: its token comes back to the fragment's
 * onActivityResult as the Facebook login screen's answer would, and from there through the
 * CallbackManager to the registered FacebookCallback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    static final int REQUEST_CODE = 64206;
    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE,
                new CallbackManager.Impl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode != Activity.RESULT_OK) {
                            callback.onCancel();
                        } else if (data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
                            callback.onError(new FacebookAuthorizationException("no access token"));
                        } else {
                            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN));
                            AccessToken.setCurrentAccessToken(token);
                            callback.onSuccess(new LoginResult(token));
                        }
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final Intent data = new Intent().putExtra(EXTRA_TOKEN, userToken(fragment.getActivity()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The stand-in Facebook user of this install: one token, kept for the install's life. */
    private static String userToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("facebook_standin", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "fb-" + UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
