/*
 * Handles push intents delivered by GcmBroadcastReceiver on the IntentService worker thread. An
 * int extra, event_type, chooses a local action: connection-lost and new-message callbacks go to
 * SdkUtils.MessageActions; logout, sync and session expiry go to SdkUtils; message commits go to
 * MessageApi. Intents whose event_type is none of the handled values are classified by GCM message
 * type and parsed by GcmMessageAnalyzer. For new-message events that carry a JSON payload,
 * SyncThread stores each unseen message and, when the page was full, requests the next page
 * starting from the smallest stored remote id.
 */
package com.lanvavik.gcm.component;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.message.Message;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.gcm.protocol.message.DirectMessage;
import com.lanvavik.sdk.im.gcm.protocol.message.GcmMessageAnalyzer;
import com.lanvavik.sdk.im.gcm.protocol.message.ITopMessage;
import com.lanvavik.sdk.im.gcm.protocol.message.MessageProtocol;
import com.lanvavik.sdk.im.util.KeyValueStore;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@link GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock
 * for this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 *
 */
public class GatewayService extends IntentService {

    /* Self defined GCM notification configs */
    private static final String EVENT_MESSAGE_TYPE_KEY = "event_type";

    /**
     * Default when event_type is absent; no branch handles it, so such intents reach the GCM
     * message-type handling.
     */
    private static final int EVENT_TYPE_INVALID = -1;

    private static final int EVENT_TYPE_CONNECTION_LOST = 1;

    private static final int EVENT_TYPE_SESSION_EXPIRED = 2;

    private static final int EVENT_TYPE_HAS_NEW_MESSAGES = 3;

    private static final int EVENT_TYPE_NEED_COMMIT_READMSG = 4;

    private static final int EVENT_TYPE_NEED_COMMIT_MSG = 5;

    private static final int EVENT_TYPE_NEED_SYNC_MSG = 6;

    private static final int EVENT_TYPE_LOGOUT = 7;

    /**
     * Set on each handled intent, and read by SyncThread through its service reference.
     */
    private Context context = null;


    /**
     * Created on the first handled intent and reused for later intents while this service instance
     * lives; the same applies to syncManager.
     */
    private SdkUtils.MessageActions messageHandler = null;

    private SdkUtils syncManager = null;

    public GatewayService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            context = getApplicationContext();

            if (messageHandler == null) {
                messageHandler = new SdkUtils.MessageActions(context);
            }

            if (syncManager == null) {
                syncManager = new SdkUtils(context);
            }

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            if (extras != null && !extras.isEmpty()) {  // has effective parameters
                int eventType = intent.getIntExtra(EVENT_MESSAGE_TYPE_KEY, EVENT_TYPE_INVALID);
                if (eventType == EVENT_TYPE_CONNECTION_LOST) {
                    messageHandler.onConnectionLost();
                } else if (eventType == EVENT_TYPE_LOGOUT) {
                    syncManager.logout();
                } else if (eventType == EVENT_TYPE_NEED_SYNC_MSG) {
                    syncManager.syncMessages();
                } else if (eventType == EVENT_TYPE_SESSION_EXPIRED) {
                    syncManager.expireSession();
                } else if (eventType == EVENT_TYPE_NEED_COMMIT_MSG) {
                    // A missing payload list skips the commit call entirely.
                    ArrayList messages = extras.getParcelableArrayList("payload");
                    if (messages != null) {
                        MessageApi api = new MessageApi(context);
                        try {
                            api.onMarkToServerSuccess(messages);
                        } catch (Exception e) {
                        }
                    }
                } else if (eventType == EVENT_TYPE_NEED_COMMIT_READMSG) {
                    MessageApi api = new MessageApi(context);
                    try {
                        api.commitReadMessageToServer();
                    } catch (Exception e) {
                    }
                } else if (eventType == EVENT_TYPE_HAS_NEW_MESSAGES) {
                    // Stored in milliseconds as a string before the payload is parsed, so it is
                    // updated even if parsing later fails.
                    KeyValueStore.putValue(context, "msg_last_sync_time", String.valueOf(System.currentTimeMillis()));

                    String payload = intent.getStringExtra("payload");
                    try {
                        if (payload != null) {
                            JSONObject json = new JSONObject(payload);
                            // run() is called directly, so the sync executes on this worker thread
                            // and finishes before onHandleIntent returns.
                            SyncThread syncThread = new SyncThread(json);
                            syncThread.run();
                        } else {
                            // With no payload, the new-message callback fires only when the local
                            // store already holds unread messages.
                            MessageApi api = new MessageApi(context);
                            if (api.getUnreadMessageCountFromLocal() > 0) {
                                messageHandler.onNewMessage();
                            }
                        }
                    } catch (Exception e) {
                    }


                } else {
                    // Reached for any event_type outside 1 to 7, including the -1 default.
                    String messageType = gcm.getMessageType(intent);
                    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        ITopMessage topMessage = GcmMessageAnalyzer.parseMessage(extras);
                        if (topMessage != null) {
                            switch (topMessage.getMessageType()) {
                            case MessageProtocol.TopLevelMessage.MESSAGE_TYPE_SYNC:
                                messageHandler.syncAllMessages();
                                break;
                            case MessageProtocol.TopLevelMessage.MESSAGE_TYPE_DIRECTMSG:
                                // The cast relies on the analyzer returning a DirectMessage
                                // whenever it reports the direct-message type.
                                messageHandler.onPushMessage((DirectMessage) topMessage);
                                break;
                            default:
                                break;
                            }
                        }
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    }

                    // Release the wake lock provided by the WakefulBroadcastReceiver.
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                }
            }

        }
    }

    /**
     * Holds one JSON sync response and processes it in run, using the enclosing service's context
     * and messageHandler.
     */
    final class SyncThread extends Thread {

        private JSONObject json = null;

        private GatewayService service = GatewayService.this;

        public SyncThread(JSONObject json) {
            super();

            this.json = json;
        }


        @Override
        public final void run() {
            try {
                // Long.MAX_VALUE means no message was stored. It stays that way when every message
                // was a duplicate or failed to persist, and that also stops the paging below.
                long startId = Long.MAX_VALUE;
                // Expected shape: a top-level data object holding retCount, total, limit,
                // currentTime and a data array of messages. A missing key throws and aborts the
                // whole sync.
                json = json.getJSONObject("data");
                int retCount = json.getInt("retCount");
                int total = json.getInt("total");
                int limit = json.getInt("limit");
                long serverTime = json.getLong("currentTime");
                JSONArray messages = json.getJSONArray("data");
                int len = messages.length();
                List<Message> insertedMessages = new ArrayList<Message>();
                for (int i = 0; i < len; i++) {
                    // A parse error, duplicate or persist failure affects only this message; the
                    // loop continues with the next one.
                    try {
                        JSONObject msg = (JSONObject) messages.get(i);
                        Message message = Message.parseMessage(service.context, msg, true, serverTime);
                        if (Message.isIncomingMsgExist(service.context, message)) {
                            continue;
                        }

                        Uri uri = message.persistIncomingMsg(service.context);
                        if (uri != null) {
                            insertedMessages.add(message);

                            // The message is already counted as inserted, so a non-numeric
                            // mRemoteMessageId throws here and skips only the startId update.
                            long remoteId = Long.parseLong(message.mRemoteMessageId);
                            if (remoteId < startId) {
                                startId = remoteId;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                if (insertedMessages.size() > 0) {
                    messageHandler.onNewMessage();
                }

                // A full page (retCount == limit) whose total exceeds one page means more messages
                // remain, and the next request starts at the smallest stored remote id. Example:
                // limit 20, retCount 20, total 55 and stored ids 101 to 120 give
                // syncAllMessageFromServer(null, "101").
                if (retCount == limit && total > limit && startId != Long.MAX_VALUE) {
                    // 还有消息需要同步，继续同步
                    MessageApi api = new MessageApi(service.context);
                    api.syncAllMessageFromServer(null, String.valueOf(startId));
                }
            } catch (Exception e) {
            }
        }
    }

}
