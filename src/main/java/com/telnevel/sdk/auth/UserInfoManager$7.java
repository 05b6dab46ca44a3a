package com.telnevel.sdk.auth;

import android.content.Context;

import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Uploads the avatar image, then stores the returned picture URL in the user info.
final class UserInfoManager$7 extends Thread {
    UserInfoManager$7(UserInfoManager manager, String imagePath, Context context, RequestCallBack callback) {
        super();
        this.manager = manager;
        this.imagePath = imagePath;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // This runs on the upload thread; the reply bytes are decoded with the platform
            // default charset.
            byte[] response = manager.getUserApi().uploadAvatar(imagePath);
            JSONTokener jsonTokener = new JSONTokener(new String(response));
            try {
                // A reply that is not a JSON object throws ClassCastException, which the outer
                // catch reports with -9.
                JSONObject jObj = (JSONObject)jsonTokener.nextValue();
                int statusCode = jObj.getInt("error_code");
                String message = jObj.getString("error_msg");
                if (statusCode == 0) {
                    JSONObject imageObj = jObj.getJSONObject("data");
                    if (imageObj != null) {
                        // The returned "upic" URL is then written into the user info through a
                        // second request, so the avatar takes effect only after both steps
                        // succeed.
                        String imageUrl = Utility.getJSonFieldString(imageObj, "upic");
                        Map<String, String> info = new HashMap<String, String>();
                        if (imageUrl != null) {
                            info.put("upic", imageUrl);
                            manager.updateUserInfo(context, info, new UserInfoManager$7$1(this, context, callback));
                        } else {
                            // Every avatar-specific failure, whether the URL is missing or the
                            // upload or parse fails, uses status -9.
                            manager.onUserInfoFailure(context, callback, null, -9, "Image " + imagePath + " uploaded, but not available.");
                        }
                    } else {
                        manager.onUserInfoFailure(context, callback, null, -9, "Image " + imagePath + " uploaded, but not available.");
                    }
                } else {
                    // A non-zero error_code from the server is passed on unchanged along with its
                    // error_msg.
                    manager.onUserInfoFailure(context, callback, null, statusCode, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                manager.onUserInfoFailure(context, callback, e, -9, "Failed to upload image " + imagePath + ".");
            }

        } catch (Exception e) {
            e.printStackTrace();
            manager.onUserInfoFailure(context, callback, e, -9, "Failed to upload image " + imagePath + ".");
        }
    }

    UserInfoManager manager;
    private final String imagePath;
    final private Context context;
    final private RequestCallBack callback;

}
