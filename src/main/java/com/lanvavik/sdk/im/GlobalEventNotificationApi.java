/*
 * Delivers SDK events to GatewayService in the caller's own package through explicit startService
 * intents. Each intent carries an int event type under KEY_EVENT_TYPE and, depending on the
 * method, a payload under KEY_EXTRA: a string for a new message, or a parcelable Message list for
 * mark requests and mark results. sendNotification instead merges an arbitrary Bundle.
 * SdkManager's connectivity receiver uses it to send EVENT_TYPE_NETWORK_AVAILABLE.
 */
package com.lanvavik.sdk.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvavik.gcm.component.GatewayService;
import com.lanvavik.sdk.im.api.message.Message;

import java.util.ArrayList;

/**
 * A class defines global event notification interface for SDK.
 */
public class GlobalEventNotificationApi {

    public static final String KEY_EVENT_TYPE = "event_type";
    /**
     * One key for every payload type, so the receiver must use the event type to decide how to
     * read it.
     */
    public static final String KEY_EXTRA = "payload";

    /**
     * 有的回调使用本地数据, 值为1使用本地数据
     */
    public static final String KEY_USELOCALDATA = "usercache";

    // 连接断开
    public static final int EVENT_TYPE_CONNECTION_LOST = 1;
    // 会话过期
    public static final int EVENT_TYPE_SERVER_SESSION_TIMEOUT = 2;

    /**
     * New message was arrived.
     */
    public static final int EVENT_TYPE_NEW_MESSAGE_ARRIVED = 3;

    /**
     * Mark messages as READ
     */
    public static final int EVENT_TYPE_MARK_MESSAGES = 4;

    /**
     * Receive mark messages response
     */
    public static final int EVENT_TYPE_MARK_MESSAGES_SUCCESSFUL = 5;

    /**
     * Sent by the connectivity receiver that SdkManager registers, only when SdkUtils reports the
     * network available.
     */
    public static final int EVENT_TYPE_NETWORK_AVAILABLE = 6;

    /** 当前用户退出登录 */
    public static final int EVENT_TYPE_ACCOUNT_LOGOUT = 7;

    public static void sendNotification(Context context, int eventType, Bundle extras) {
        // The component name pairs the caller's package with the service class, which makes the
        // intent explicit and keeps delivery inside the app.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GatewayService.class.getName());
        Intent intent = new Intent();
        intent.putExtra(KEY_EVENT_TYPE, eventType);
        // putExtras runs after the event type is set, so an extras Bundle that holds "event_type"
        // overrides the eventType argument.
        if (extras != null)
            intent.putExtras(extras);
        context.startService(intent.setComponent(comp));
    }

    public static void sendNewMessageNotification(Context context, String payload) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GatewayService.class.getName());
        Intent intent = new Intent();
        intent.putExtra(KEY_EVENT_TYPE, EVENT_TYPE_NEW_MESSAGE_ARRIVED);
        intent.putExtra(KEY_EXTRA, payload);
        context.startService(intent.setComponent(comp));
    }

    /**
     * Requires Message to be Parcelable; the list travels inside the intent rather than by
     * reference.
     */
    public static void markMessageNotification(Context context, ArrayList<Message> messages) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GatewayService.class.getName());
        Intent intent = new Intent();
        intent.putExtra(KEY_EVENT_TYPE, EVENT_TYPE_MARK_MESSAGES);
        intent.putParcelableArrayListExtra(KEY_EXTRA, messages);
        context.startService(intent.setComponent(comp));
    }

    /**
     * Same intent shape as markMessageNotification, but with the event type for a completed mark.
     */
    public static void sendMessagesMarkedNotification(Context context, ArrayList<Message> messages) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GatewayService.class.getName());
        Intent intent = new Intent();
        intent.putExtra(KEY_EVENT_TYPE, EVENT_TYPE_MARK_MESSAGES_SUCCESSFUL);
        intent.putParcelableArrayListExtra(KEY_EXTRA, messages);
        context.startService(intent.setComponent(comp));
    }

}
