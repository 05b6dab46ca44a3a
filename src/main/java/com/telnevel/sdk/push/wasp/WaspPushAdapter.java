/*
 * Adapts the Wasp push SDK to the SDK's push adapter: binding, unbinding, message syncing, unread
 * queries and marking messages read. Bind and unbind each start a new thread. Bind hands the work
 * to BindTask, while unbind discards the id remotely and then sends the unbind request. The
 * inherited registrationId field is the cached id shared by these paths and by BindTask, which may
 * replace it. Messages leave the SDK wrapped in WaspPushMessage by toMessageList and are unwrapped
 * again in markMessagesRead.
 */
package com.telnevel.sdk.push.wasp;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.push.AbstractPushAdapter;
import com.telnevel.sdk.push.PushConfig;
import com.telnevel.sdk.util.Utility;
import com.wasp.sdk.push.PushSdkManager;
import com.wasp.sdk.push.api.PushManager;
import com.wasp.sdk.push.mgr.PushGcmConnectionManager;
import com.wasp.sdk.push.model.PushMessage;
import com.wasp.sdk.push.response.PushUnbindResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * PushManager adapter
 */
public final class WaspPushAdapter extends AbstractPushAdapter {
    private static String TAG = "TelneVelSdk-PushAdapter";

    public WaspPushAdapter(Context context, PushConfig pushConfig) {
        super(context, pushConfig);
    }

    @Override
    public final void unbindPushConnection(final Context context, final RequestCallBack callBack) {
        // Refreshes the cached id first, so both the remote discard and the unbind request use the
        // same registration id. The stored id is dropped, so a later bind fetches a new one.
        registrationId = getRegistrationId(context);
        // Copied into a final local so the worker thread uses this id even if the field is later
        // replaced, for example by a bind.
        final String discardedId = registrationId;
        PushGcmConnectionManager.storeRegistrationIdLocal(getApplicationContext(), null,
                PushSdkManager.getConfig().getBuild());

        // The id is discarded remotely before the unbind request is sent, and regardless of
        // whether that request later succeeds. Discarding is a blocking GCM call, so both run on a
        // worker thread.
        final WaspPushAdapter pushAdapter = this;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                PushGcmConnectionManager.discardRegistrationIdRemotely(pushAdapter.getApplicationContext(),
                        discardedId);
                PushManager.unBindConn(context, discardedId, new PushUnbindResponse(
                        pushAdapter.getApplicationContext()) {
                    private WaspPushAdapter adapter;

                    @Override
                    public final void onSuccessResponse(int statusCode, String responseText,
                            JSONObject jsonObject, Bundle extraInfo) {
                        // Status 0 is success, and the reply's "data" field becomes the result
                        // payload, the same as in BindResponseHandler.
                        if (statusCode == 0) {
                            callBack.onSuccess(new RequestResult(statusCode, responseText, Utility
                                    .getJSonFieldString(jsonObject, "data")));

                        } else {
                            callBack.onFailure(null, -1, "Failed to unbind push connection.");
                        }

                    }

                    @Override
                    public final void onErrorResponse(Exception error) {
                        error.printStackTrace();
                        callBack.onFailure(error, -1, "Failed to unbind push connection.");
                    }
                });
            }
        }).start();

    }

    /**
     * Loads the id stored for the current build only while the field is null. If storage also
     * holds null, the field stays null and the next call reads storage again.
     */
    @Override
    protected final String getRegistrationId(Context context) {
        if (registrationId == null) {
            registrationId = PushGcmConnectionManager.getRegistrationIdLocal(context,
                    PushSdkManager.getConfig().getBuild());
        }
        return registrationId;
    }

    /**
     * Overwrites the cached id with the stored one before binding, so the task's empty check sees
     * what storage holds rather than an older cached value.
     */
    @Override
    public final void bindPushConnection(Context context, RequestCallBack callBack) {
        registrationId = PushGcmConnectionManager.getRegistrationIdLocal(context, PushSdkManager
                .getConfig().getBuild());
        startBindThread(false, callBack);
    }

    /**
     * Start a thread to bind remote connection
     * 
     * @param force ignored; the task is always started without forcing a new registration id
     * @param callBack callback
     */
    private void startBindThread(boolean force, RequestCallBack callBack) {
        new Thread(new BindTask(this, false, callBack)).start();
    }

    /**
     * Every element must be a WaspPushMessage, or the cast throws ClassCastException. A null or
     * empty list still calls the SDK, with an empty list.
     */
    @Override
    public final void markMessagesRead(Context context, List messages) {
        List<PushMessage> msgs = new ArrayList<PushMessage>();

        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); ++i) {
                msgs.add(((WaspPushMessage) messages.get(i)).getPushMessage());
            }
        }
        PushManager.markMessagesRead(context, msgs);
    }

    @Override
    public final void syncAllMessageFromServer(Context context) {
        PushManager.syncAllMessageFromServer(context, null);
    }

    private static void syncMessagesFromServerWithList(Context context,
            List<String> messages) {
        PushManager.syncAllMessageFromServer(context, null);
    }

    private static void syncMessagesFromServerHalfHour(Context context) {
        PushManager.syncAllMessageFromServerHalfHour(context);
    }

    /**
     * Returns WaspPushMessage wrappers and never null, because toMessageList turns a null SDK list
     * into an empty list.
     */
    @Override
    public final List getAllUnreadMessage(Context context) {
        List<PushMessage> msgList = PushManager.getAllUnreadMessage(context);
        return toMessageList(msgList);
    }

    /**
     * Same wrapping as getAllUnreadMessage, with the SDK filtering by module and sub-module.
     */
    private List getUnreadMessagesByModule(Context context, int module, int subModule) {
        List<PushMessage> messages = PushManager.getAllUnreadMessageByModule(context, module,
                subModule);
        return toMessageList(messages);
    }

    @Override
    public final int getUnreadMessageCountFromLocal(Context context) {
        return PushManager.getUnreadMessageCountFromLocal(context);
    }

    /**
     * Wraps each Wasp push message in a WaspPushMessage.
     */
    private static List<WaspPushMessage> toMessageList(List<PushMessage> messages) {
        // Both branches return this new list, so null or empty input gives an empty list rather
        // than null.
        List<WaspPushMessage> msgList = new ArrayList<WaspPushMessage>();
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                PushMessage msg = messages.get(i);
                msgList.add(new WaspPushMessage(msg));
            }
            return msgList;

        } else {
            return msgList;
        }
    }

    /**
     * Reverse of toMessageList: unwraps each WaspPushMessage back to the SDK object, and returns
     * an empty list for null or empty input.
     */
    private static List<PushMessage> toPushMessages(List<WaspPushMessage> messages) {
        List<PushMessage> msgList = new ArrayList<PushMessage>();
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                msgList.add(messages.get(i).getPushMessage());
            }
            return msgList;

        } else {
            return msgList;
        }
    }

}
