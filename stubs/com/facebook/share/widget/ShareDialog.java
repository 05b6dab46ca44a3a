/*
 * Stand-in for the Facebook SDK's ShareDialog (the Facebook SDK is not to be had here). Showing it posts
 * the link to this install's stand-in Facebook user's feed (kept in the app's preferences) at once; a
 * link without an address is refused. The answer comes back through the activity's onActivityResult and
 * the CallbackManager, as the real dialog's does.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.StandInActivityResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    static final int REQUEST_CODE = 64207;
    private static final String EXTRA_POST_ID = "com.facebook.share.post_id";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManager.Impl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra(EXTRA_POST_ID) == null) {
                    callback.onError(new FacebookException("share failed"));
                } else {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
                }
                return true;
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent data = new Intent();
        if (content != null && content.getContentUrl() != null) {
            SharedPreferences prefs = activity.getSharedPreferences("facebook_standin", Context.MODE_PRIVATE);
            int n = prefs.getInt("posts", 0) + 1;
            prefs.edit().putInt("posts", n).putString("post." + n, content.toString()).commit();
            data.putExtra(EXTRA_POST_ID, "post-" + n);
        }
        StandInActivityResult.deliver(activity, REQUEST_CODE, Activity.RESULT_OK, data);
    }
}
