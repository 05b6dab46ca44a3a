/*
 * Implements PushAdapter on top of an IM SDK plus GCM registration. Bind and unbind resolve the
 * registration id on the caller's thread, then start a new Thread for the blocking GCM work and
 * the server call. Results are reported through the RequestCallBack from the SDK's response
 * handlers. The message methods convert between ImPushMessage wrappers and the SDK's Message
 * objects and delegate to MessageApi. The inherited registrationId field is read and written by
 * both the caller's thread and these worker threads.
 */
package com.telnevel.sdk.push.im;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvavik.sdk.im.api.conn.ConnectionApi;
import com.lanvavik.sdk.im.api.message.Message;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.exception.NoAvailableUserException;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;
import com.lanvavik.sdk.im.responses.message.BindConnResponse;
import com.lanvavik.sdk.im.responses.message.UnbindConnResponse;
import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.push.AbstractPushAdapter;
import com.telnevel.sdk.push.PushConfig;
import com.telnevel.sdk.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * IM push adapter backed by the lanvavik IM SDK. The connection and message APIs are created on
 * first use and are not thread-safe.
 */
public final class ImPushAdapter extends AbstractPushAdapter {
    private static String TAG = "TelneVelSdk-ImPushAdapter";
    private ConnectionApi connectionApi = null;
    private MessageApi messageApi = null;

    public ImPushAdapter(Context context, PushConfig config) {
        super(context, config);
    }

    final ConnectionApi getConnectionApi() {
        if (connectionApi == null) {
            connectionApi = new ConnectionApi(getApplicationContext());
        }
        return connectionApi;
    }

    private MessageApi getMessageApi() {
        if (messageApi == null) {
            messageApi = new MessageApi(getApplicationContext());
        }
        return messageApi;
    }

    @Override
    protected final String getRegistrationId(Context context) {
        // Local storage is consulted only while nothing is cached. Once registrationId is
        // non-null, it is returned without rereading storage.
        if (registrationId == null) {
            registrationId = GcmConnectionManager.getRegistrationIdLocal(context, getConfig().getBuild());
        }
        return registrationId;
    }

    @Override
    public final void bindPushConnection(Context context, final RequestCallBack callBack) {
        // Settles the cached or stored id before the worker starts. The worker fetches remotely
        // only when this leaves it null or empty.
        registrationId = getRegistrationId(context);

        final ImPushAdapter adapter = this;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // TextUtils.isEmpty treats both null and "" as missing. A missing id triggers a
                // blocking remote fetch, and the result is stored locally with the build string.
                if (TextUtils.isEmpty(adapter.registrationId)) {
                    adapter.registrationId = GcmConnectionManager.fetchRegistrationIdRemotely(adapter.getApplicationContext());
                    GcmConnectionManager.storeRegistrationIdLocal(adapter.getApplicationContext(), adapter.registrationId, adapter.getConfig().getBuild());
                }

                // Binding happens after the id is settled because it sends adapter.registrationId,
                // which may have just been fetched.
                adapter.getConnectionApi().bindConn(adapter.registrationId, new BindConnResponse(adapter.getApplicationContext()) {
                    @Override
                    public final void onSuccessResponse(int requestCode, String status, JSONObject responseData, Bundle additionalData) {
                        // Even inside the success handler, a requestCode other than 0 is reported
                        // as a failure. On 0, the result carries the response's "data" field as a
                        // string.
                        if (requestCode == 0) {
                            RequestResult rr = new RequestResult(requestCode, status, Utility.getJSonFieldString(responseData, "data"));
                            callBack.onSuccess(rr);
                        } else {
                            callBack.onFailure(null, -1, "Failed to bind push connection.");
                        }
                    }

                    @Override
                    public final void onErrorResponse(Exception exception) {
                        exception.printStackTrace();
                        // Transport or parse errors reach the callback with code -1 and the
                        // original exception.
                        callBack.onFailure(exception, -1, "Failed to bind push connection.");
                    }
                });
            }
        }).start();
    }

    @Override
    public final void unbindPushConnection(Context context, final RequestCallBack callBack) {
        // The GCM id is discarded before the server unbind, but the same id string is still sent
        // to unBindConn. The stored and cached id are dropped, so a later bind fetches a new one.
        // Discarding is a blocking GCM call, so it and the unbind run on a worker thread.
        final String discardedId = getRegistrationId(context);
        GcmConnectionManager.clearRegistrationLocal(getApplicationContext());
        registrationId = null;

        final ImPushAdapter adapter = this;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // discardedId may be null when nothing was cached or stored. It is passed
                // unchanged to both the discard and the unbind.
                GcmConnectionManager.discardRegistrationIdRemotely(adapter.getApplicationContext(), discardedId);

                adapter.getConnectionApi().unBindConn(discardedId, new UnbindConnResponse(adapter.getApplicationContext()) {
                    @Override
                    public final void onSuccessResponse(int requestCode, String status, JSONObject responseData, Bundle additionalData) {
                        // Uses the same mapping as bind: requestCode 0 succeeds with the "data"
                        // field, and anything else fails with code -1.
                        if (requestCode == 0) {
                            RequestResult rr = new RequestResult(requestCode, status, Utility.getJSonFieldString(responseData, "data"));
                            callBack.onSuccess(rr);
                        } else {
                            callBack.onFailure(null, -1, "Failed to bind push connection.");
                        }
                    }

                    @Override
                    public final void onErrorResponse(Exception exception) {
                        exception.printStackTrace();
                        callBack.onFailure(exception, -1, "Failed to bind push connection.");
                    }
                });
            }
        }).start();
    }

    @Override
    public final void markMessagesRead(Context context, List messages) {
        List<com.lanvavik.sdk.im.api.message.Message> messageList = new ArrayList<com.lanvavik.sdk.im.api.message.Message>();
        // Every element must be an ImPushMessage or the cast throws ClassCastException. A null or
        // empty list still calls MessageApi with an empty list.
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                ImPushMessage msg = (ImPushMessage) messages.get(i);
                messageList.add(msg.getMessage());
            }
        }

        getMessageApi().markMessagesRead(messageList);
    }

    @Override
    public final int getUnreadMessageCountFromLocal(Context context) {
        // Both exceptions are printed and reported as 0, so a missing session or user looks the
        // same as having no unread messages.
        try {
            return getMessageApi().getUnreadMessageCountFromLocal();
        } catch (SessionInvalidException e) {
            e.printStackTrace();
            return 0;
        } catch (NoAvailableUserException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public final void syncAllMessageFromServer(Context context) {
        // Passes null for both sync parameters.
        getMessageApi().syncAllMessageFromServer(null,null);
    }

    /**
     * Makes the same call as syncAllMessageFromServer and does not use lastSessionId or tableName.
     */
    private void syncAllMessages(String lastSessionId, String tableName) {
        getMessageApi().syncAllMessageFromServer(null,null);
    }

    @Override
    public final List getAllUnreadMessage(Context context) {
        // Wraps each local unread Message in a new ImPushMessage. A null or empty SDK list gives
        // an empty list, but NoAvailableUserException makes the method return null.
        try {
            List<com.lanvavik.sdk.im.api.message.Message> messageList = getMessageApi().getAllUnreadMessageFromLocal();
            List allMessageList = new ArrayList();
            if (messageList != null && messageList.size() > 0) {
                for (int i = 0; i < messageList.size(); i++) {
                    com.lanvavik.sdk.im.api.message.Message msg = messageList.get(i);
                    allMessageList.add(new ImPushMessage(msg));
                }
            }
            return allMessageList;
        } catch (NoAvailableUserException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null or empty input gives a new empty list. Otherwise it returns one ImPushMessage per
     * Message, in the same order.
     */
    private static List<ImPushMessage> wrapMessages(List<Message> messages) {
        List<ImPushMessage> imPushMessages = new ArrayList<ImPushMessage>();
        if (messages == null || messages.size() <= 0) {
            return imPushMessages;
        }

        for (int i = 0; i < messages.size(); i++) {
            Message msg = messages.get(i);
            imPushMessages.add(new ImPushMessage(msg));
        }

        return imPushMessages;
    }

    /**
     * Reverses wrapMessages by pulling each wrapped Message back out, with the same handling for
     * null or empty input.
     */
    private static List<Message> unwrapMessages(List<ImPushMessage> pushMessages) {
        List<Message> messages = new ArrayList<Message>();
        if (pushMessages == null || pushMessages.size() <= 0) {
            return messages;
        }

        for (int i = 0; i < pushMessages.size(); i++) {
            messages.add(pushMessages.get(i).getMessage());
        }

        return messages;
    }
}
