/*
 * Static entry points for push. Bind and unbind queue a PushConnRequest on the shared
 * GlobalRequestQueue and report through the listeners of the response object passed in. The
 * message methods build a fresh MessageApi on every call and wrap its Message results as
 * PushMessage. The only state kept is the last sync time, stored in KeyValueStore.
 */
package com.wasp.sdk.push.api;

import android.content.Context;
import android.text.TextUtils;

import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.api.message.Message;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.response.BaseJsonResponse;
import com.lanvavik.sdk.im.util.KeyValueStore;
import com.wasp.sdk.push.model.PushMessage;
import com.wasp.sdk.push.response.PushBindResponse;
import com.wasp.sdk.push.response.PushUnbindResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Push connection and messages. The device is bound on the Constants.PushSystem paths; the
 * messages are the local ones MessageApi keeps and syncs.
 */
public class PushManager {

    public static void bindConn(Context context, String clientId, String regId, PushBindResponse response) {
        send(context, Constants.PushSystem.BINDCONN_URL, clientId, regId, response);
    }

    public static void unBindConn(Context context, String regId, PushUnbindResponse response) {
        send(context, Constants.PushSystem.UNBINDCONN_URL, null, regId, response);
    }

    /**
     * The request is only queued, so this returns at once. The result arrives later through the
     * response's own listener or error listener.
     */
    private static void send(Context context, String path, String clientId, String regId,
                             BaseJsonResponse response) {
        GlobalRequestQueue.getInstance(context).add(new PushConnRequest(context, path, clientId, regId,
                response.getResponseListener(), response.getErrorListener()));
    }

    public static void markMessagesRead(Context context, List<PushMessage> messages) {
        // The list is copied into a new ArrayList<Message> because a List<PushMessage> cannot be
        // passed where a List<Message> is expected.
        new MessageApi(context).markMessagesRead(new ArrayList<Message>(messages));
    }

    /**
     * A null callback syncs with MessageApi's own.
     */
    public static void syncAllMessageFromServer(Context context,
                                                MessageApi.QueryMessageResponseWrapper callback) {
        MessageApi api = new MessageApi(context);
        if (callback == null) {
            api.syncAllMessageFromServer(null, null);
        } else {
            // With a callback, the sync goes through synAllMessageFromServer, passing 100 and that
            // callback.
            api.synAllMessageFromServer(null, null, 100, callback);
        }
    }

    /**
     * Syncs at most once in Constants.MessageSystem.MAX_MSG_SYNC_INTERVAL (30 minutes).
     */
    public static void syncAllMessageFromServerHalfHour(Context context) {
        String ts = KeyValueStore.getValue(context, Constants.PushSystem.KEY_PUSH_LAST_SYNC_TIME);
        // A missing or non-digit value reads as -1, so the elapsed time counts from the epoch and
        // the first call syncs.
        long lastSync = !TextUtils.isEmpty(ts) && TextUtils.isDigitsOnly(ts) ? Long.parseLong(ts) : -1;
        long now = System.currentTimeMillis();
        if (now - lastSync > Constants.MessageSystem.MAX_MSG_SYNC_INTERVAL) {
            // The time is stored before the sync starts, so a sync that fails or runs long still
            // holds off the next one for the whole interval.
            KeyValueStore.putValue(context, Constants.PushSystem.KEY_PUSH_LAST_SYNC_TIME, String.valueOf(now));
            syncAllMessageFromServer(context, null);
        }
    }

    /**
     * Empty when no user is signed in.
     */
    public static List<PushMessage> getAllUnreadMessage(Context context) {
        List<PushMessage> result = new ArrayList<PushMessage>();
        try {
            // Any exception, including one from the query itself, ends the loop, and only the
            // messages converted before it are returned.
            for (Message message : new MessageApi(context).getAllUnreadMessageFromLocal()) {
                result.add(new PushMessage(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The unread messages of one module (their message type); messages keep no sub-module, so
     * subModule is not compared.
     */
    public static List<PushMessage> getAllUnreadMessageByModule(Context context, int module, int subModule) {
        List<PushMessage> result = new ArrayList<PushMessage>();
        // Filters the already-converted list, so the whole unread set is loaded and wrapped even
        // when only one module is wanted.
        for (PushMessage message : getAllUnreadMessage(context)) {
            if (message.mMessageType == module) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * 0 when no user is signed in.
     */
    public static int getUnreadMessageCountFromLocal(Context context) {
        try {
            // Any exception yields 0, the same answer as an empty inbox.
            return new MessageApi(context).getUnreadMessageCountFromLocal();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
