/*
 * Stand-in for the Facebook SDK's AppInviteDialog (the Facebook SDK is not to be had here). Showing it
 * sends the invite at once and keeps it in the app's preferences; an invite without an app link is
 * refused. The answer comes back through the activity's onActivityResult and the CallbackManager.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.StandInActivityResult;
import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {
    static final int REQUEST_CODE = 64213;

    public static final class Result {
        public Result(Bundle data) {
        }
    }

    private final Activity activity;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManager.Impl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || !data.getBooleanExtra("didComplete", false)) {
                    callback.onError(new FacebookException("invite failed"));
                } else {
                    callback.onSuccess(new Result(data.getExtras()));
                }
                return true;
            }
        });
    }

    public void show(AppInviteContent content) {
        Intent data = new Intent();
        if (content != null && content.getApplinkUrl() != null && content.getApplinkUrl().length() > 0) {
            SharedPreferences prefs = activity.getSharedPreferences("facebook_standin", Context.MODE_PRIVATE);
            int n = prefs.getInt("invites", 0) + 1;
            prefs.edit().putInt("invites", n).putString("invite." + n, content.toString()).commit();
            data.putExtra("didComplete", true);
        }
        StandInActivityResult.deliver(activity, REQUEST_CODE, Activity.RESULT_OK, data);
    }
}
