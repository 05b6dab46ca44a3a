package com.telnevel.sdk.push;

import android.content.Context;

import com.telnevel.sdk.RequestCallBack;

import java.util.List;

/**
 * Shared contract for both push channels; the type constants select an adapter in
 * PushAdapterManager.
 */
public interface PushAdapter {
    int TYPE_WASP_PUSH = 0;
    int TYPE_IM_PUSH = 1;

    /**
     * Broadcast action strings; the wasp and IM channels each have their own received and
     * connection-lost actions.
     */
    String ACTION_WASP_ON_RECEIVED_PUSHMESSAGE = "com.wasp.push.onreceivemsg";
    String ACTION_WASP_PUSH_CONNECTION_LOST = "com.wasp.push.onconnlost";

    String ACTION_IM_ON_RECEIVED_PUSHMESSAGE = "com.apus.msg.onpushmsg";
    String ACTION_IM_PUSH_CONNECTION_LOST = "com.apus.msg.onconnlost";
    String ACTION_USER_LOGOUT = "com.apus.user.logout";

    /**
     * This action will push a new message.
     */
    String ACTION_WASP_ON_NEW_MESSAGE_RECEIVED = "com.apus.msg.onnewmsg";

    /**
     * Bind current push connection to remote server
     * @param callBack
     */
    void bindPushConnection(Context context, final RequestCallBack callBack);

    /**
     * Clear current push connection
     * @param callBack
     */
    void unbindPushConnection(Context context, final RequestCallBack callBack);

    /**
     * 标记未读消息为已读消息，同时上传服务器端。
     * @param context
     * @param messages
     */
    void markMessagesRead(Context context, List messages);

    /**
     * 获取本地未读消息数量
     * @param context
     * @return
     */
    int getUnreadMessageCountFromLocal(Context context);

    /**
     * Sync all messages from server
     * @param context
     */
    void syncAllMessageFromServer(Context context);

    /**
     * 获取本地未读信息
     * @return
     */
    List getAllUnreadMessage(Context context);
}
