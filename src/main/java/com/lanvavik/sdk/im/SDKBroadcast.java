/*
 * Sends broadcasts restricted to the caller's own package through setPackage. It uses the action
 * strings defined here and an optional Bundle of extras.
 */
package com.lanvavik.sdk.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * SDK统一广播发送类
 *
 */
public class SDKBroadcast {

    /**
     * 用户登出广播
     */
    public static final String ACTION_USER_LOGOUT = "com.apus.user.logout";

    /**
     * 连接监听广播
     */
    public static final String ACTION_CONNECTION_LOST = "com.apus.msg.onconnlost";

    /**
     * 收到新消息广播
     */
    public static final String ACTION_ON_NEW_MESSAGE_RECEIVED = "com.apus.msg.onnewmsg";

    public static final String ACTION_ON_PUSH_MESSAGE_RECEIVED = "com.apus.msg.onpushmsg";

    public static final String KEY_EXTRA = "broadcast_key_extra";

    public static void sendSDKBroadcast(Context context, String action, Bundle extra) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Restricting the broadcast to this package keeps receivers in other apps from getting
        // these intents.
        intent.setPackage(context.getPackageName());
        if (extra != null) {
            intent.putExtras(extra);
        }
        context.sendBroadcast(intent);
    }
}
