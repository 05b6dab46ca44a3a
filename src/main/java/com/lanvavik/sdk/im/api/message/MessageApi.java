/*
 * Keeps a local message table, reached through the content provider at
 * DbProvider.CONTENT_MESSAGE_URI, in step with a messaging server reached through MessageManager.
 * Sending takes two calls in order: composeSendingMessage inserts an outgoing row with status 4
 * and returns a Message holding the new row id, then sendMessage refreshes that row and sends it
 * with a callback wrapper whose static helpers set the row to 1 on success or 2 on failure.
 * Incoming rows go from status 8 to 16 when marked read locally, commitReadMessageToServer reports
 * the server ids of status-16 rows, and onMarkToServerSuccess moves rows from 16 to 32. Sync and
 * mark results are broadcast through GlobalEventNotificationApi.
 */
package com.lanvavik.sdk.im.api.message;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.sdk.im.GlobalEventNotificationApi;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.exception.NoAvailableUserException;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.MessageManager;
import com.lanvavik.sdk.im.responses.message.MarkMessageResponse;
import com.lanvavik.sdk.im.responses.message.QueryMessageResponse;
import com.lanvavik.sdk.im.responses.message.SendMessageResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageApi {
    private static final String TAG = "MessageApi";
    private static final boolean DEBUG = false;

    /**
     * Turns raw send responses into a local row update followed by one of the three abstract "2"
     * callbacks. setMessage must be called before any response arrives, because both status
     * helpers read the local id from mMessage.
     */
    public static abstract class SendMessageResponseWrapper extends SendMessageResponse {
        private Context mContext;
        // Special for msg status update
        private Message mMessage;

        public void setMessage(Message message) {
            mMessage = message;
        }

        public abstract void onSuccessResponse2(int returnCode, String description,
                                                JSONObject returnContent);

        public abstract void onFailedResponse2(int returnCode, String description,
                                               JSONObject returnContent);

        public abstract void onErrorResponse2(Exception error);

        public SendMessageResponseWrapper(Context context) {
            super(context);
            this.mContext = context;
        }

        @Override
        public void onSuccessResponse(int returnCode, String description,
                                      JSONObject returnContent, Bundle extra) {
            // Only return code 0 counts as success; any other code marks the row failed and goes
            // to onFailedResponse2.
            if (returnCode == 0) {
                // success case
                try {
                    // A missing "data", "messageId" or "time" field throws before the row is
                    // updated, so the row is still at status 4. The error path below can then move
                    // it to 2 and call onErrorResponse2 instead of onSuccessResponse2.
                    onSendMessageSuccess(mContext, mMessage, returnContent);
                } catch (Exception e) {
                    onErrorResponse(e);
                    return;
                }
                onSuccessResponse2(returnCode, description, returnContent);
            } else {
                // failed case
                onSendMessageFail(mContext, mMessage);
                onFailedResponse2(returnCode, description, returnContent);
            }
        }

        @Override
        public void onErrorResponse(Exception error) {
            onSendMessageFail(mContext, mMessage);
            onErrorResponse2(error);
        }

        @Override
        public void onConnectionLost(String action, JSONObject connReqData, Bundle extra) {
            // Connection loss only broadcasts a global event; this method leaves the row status
            // and the "2" callbacks untouched.
            GlobalEventNotificationApi.sendNotification(mContext,
                    GlobalEventNotificationApi.EVENT_TYPE_CONNECTION_LOST,
                    extra);
        }
    }

    /**
     * The final overrides make every sync outcome broadcast a new-message notification first and
     * only then call the subclass hook, so subclasses cannot skip the broadcast.
     */
    public static abstract class QueryMessageResponseWrapper extends QueryMessageResponse {
        public QueryMessageResponseWrapper(Context context) {
            super(context);
        }

        public abstract void onSyncFinishSuccess(int returnCode, String description,
                                                 JSONObject returnContent, Bundle extra);

        public abstract void onSyncFinishError(Exception error);

        @Override
        public final void onSuccessResponse(int returnCode, String description,
                                            JSONObject returnContent, Bundle extra) {
            // sync message to notify new message
            if (returnCode == 0 && returnContent != null) {
                GlobalEventNotificationApi.sendNewMessageNotification(mContext, returnContent.toString());
            } else {
                GlobalEventNotificationApi.sendNewMessageNotification(mContext, null);
            }

            onSyncFinishSuccess(returnCode, description, returnContent, extra);
        }

        @Override
        public final void onErrorResponse(Exception error) {
            // An error broadcasts the same null payload as an empty or failed result, so listeners
            // cannot tell the two apart from the notification alone.
            GlobalEventNotificationApi.sendNewMessageNotification(mContext, null);
            onSyncFinishError(error);
        }
    }

    /**
     * The context serves every content resolver call and notification; one MessageManager is built
     * per MessageApi and used for all server calls.
     */
    Context mContext;
    MessageManager mMsgManager;

    public MessageApi(Context context) {
        mContext = context;
        mMsgManager = new MessageManager(mContext);
    }

    /**
     * Compose sending message, and save the message in local db.
     * Should call sendMessage following this
     *
     * @param messageTo              to
     * @param messageBody            body
     * @param isSendInDeviceLanguage send message in device language
     * @return the stored message, or null if there is no current user or it could not be saved
     * @throws NoAvailableUserException
     */
    public Message composeSendingMessage(String messageTo, String messageBody,
                                         boolean isSendInDeviceLanguage)
            throws NoAvailableUserException {
        Message message = null;
        // A null number means there is no current user; the method then returns null without
        // inserting anything.
        final String from = SdkUtils.getSupaNo(mContext, null);
        Message msg = new Message();
        msg.isIncomingMessage = false;
        if (from != null) {
            msg.mFrom = from;
            msg.mTo = messageTo;
            // Stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
            msg.mLocalMessageTime = System.currentTimeMillis() / 1000;
            msg.mMessageBody = messageBody;

            ContentValues values = new ContentValues();

            // io_type 2 marks outgoing rows; every incoming query here filters on io_type=1.
            // msg_type is 2 when sending in device language and 1 otherwise.
            values.put("io_type", 2);
            values.put("msg_content", msg.mMessageBody);
            values.put("msg_to", messageTo);
            if (isSendInDeviceLanguage) {
                values.put("msg_type", 2);
            } else {
                values.put("msg_type", 1);
            }
            values.put("msg_from", msg.mFrom);
            values.put("msg_localtime", msg.mLocalMessageTime);
            // Expiry is 60 seconds after the local time, e.g. local time 1000 gives expiry 1060.
            values.put("msg_localexpire",
                    msg.mLocalMessageTime + 60L);
            // Status 4 is the only state onSendMessageFail will move to failed (2).
            values.put("msg_status", 4);

            ContentResolver cr = mContext.getContentResolver();
            Uri uri = cr.insert(DbProvider.CONTENT_MESSAGE_URI, values);

            if (uri != null) {
                // The row id is the second path segment of the returned URI, e.g. segments
                // [message, 42] give id 42. A null URI or fewer than two segments leaves the
                // result null, and a non-numeric segment makes Long.parseLong throw
                // NumberFormatException.
                List<String> paths = uri.getPathSegments();
                if (paths != null && paths.size() >= 2) {
                    msg.mLocalMessageId = Long.parseLong(paths.get(1));
                    message = msg;
                }
            }
        }

        return message;
    }

    /**
     * Refresh the local sending time of a composed message and send it to the server
     *
     * @param msg      message returned by composeSendingMessage
     * @param callback callback
     */
    public void sendMessage(Message msg, SendMessageResponseWrapper callback) {
        // The refresh runs only for a message with a positive row id; any other id skips it and is
        // rejected further down.
        if (msg.mLocalMessageId > 0) {
            ContentValues values = new ContentValues();
            // The stored time and expiry are refreshed to now with the status reset to 4, so a
            // resend of a failed row goes back to sending.
            msg.mLocalMessageTime = System.currentTimeMillis() / 1000;
            values.put("msg_localtime", msg.mLocalMessageTime);
            values.put("msg_localexpire",
                    msg.mLocalMessageTime + 60L);
            values.put("msg_status", 4);

            // The update matches on _id alone. A negative count is reported straight to the
            // caller's onErrorResponse2, bypassing the wrapper, so the row is not set to failed on
            // that path.
            int affected = mContext.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, values,
                    "_id=" + msg.mLocalMessageId, null);

            if (affected < 0) {
                if (callback != null) {
                    callback.onErrorResponse2(new Exception("update msg sending time failed"));
                }
                return;
            }
        }

        // Do sending
        SendMessageResponseWrapper responseWrapper =
                new SendMessageResponseWrapper(mContext) {
                    @Override
                    public final void onSuccessResponse2(int returnCode, String description, JSONObject returnContent) {
                        if (callback != null) {
                            callback.onSuccessResponse2(returnCode, description, returnContent);
                        }
                    }

                    @Override
                    public final void onErrorResponse2(Exception error) {
                        if (callback != null) {
                            callback.onErrorResponse2(error);
                        }
                    }

                    @Override
                    public final void onFailedResponse2(int returnCode, String description, JSONObject returnContent) {
                        if (callback != null) {
                            callback.onFailedResponse2(returnCode, description, returnContent);
                        }
                    }
                };

        // Set before any path below, including the immediate rejections, so every outcome can
        // reach the row.
        responseWrapper.setMessage(msg);
        // A Message without a positive row id, such as one that never came from
        // composeSendingMessage, is rejected through onError without contacting the server.
        if (msg.mLocalMessageId <= 0) {
            responseWrapper.onError(new InvalidParamException("Please call composeSendingMessage" +
                    " before sendMessage"));
            return;
        }

        // Recipient and body are both required, and they are the only fields passed to
        // MessageManager.
        if (msg.mTo != null && msg.mMessageBody != null) {
            mMsgManager.sendMessage(msg.mTo, msg.mMessageBody, responseWrapper);
        } else {
            responseWrapper.onError(new InvalidParamException("Please check your message"
                    + " to=" + msg.mTo + ",mMessageBpdy=" + msg.mMessageBody));
        }

    }

    /**
     * Store the server message id and time of a sent message and mark it as sent in local db.
     *
     * @param response the server response holding the message id and time
     */
    private static void onSendMessageSuccess(Context context, Message msg, JSONObject response)
            throws JSONException {
        // Reads data.messageId and data.time. A missing field makes getJSONObject, getString or
        // getLong throw JSONException to onSuccessResponse, which takes the error path. The status
        // update to 1 matches on _id alone, whatever the row's current status.
        if (msg.mLocalMessageId > 0) {
            JSONObject data = response.getJSONObject("data");
            String serverMsgId = data.getString("messageId");
            long severMsgTime = data.getLong("time");

            msg.mRemoteMessageId = serverMsgId;
            msg.mRemoteMessageTime = severMsgTime;

            ContentValues values = new ContentValues();
            values.put("msg_servertime", msg.mRemoteMessageTime);
            values.put("msg_id", msg.mRemoteMessageId);
            values.put("msg_status", 1);

            context.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, values,
                    "_id=" + msg.mLocalMessageId, null);
        }
    }

    /**
     * Moves the row to 2 only while it is still 4. Example: a row already set to 1 matches nothing
     * here, so a late error cannot undo a recorded success.
     */
    private static void onSendMessageFail(Context context, Message msg) {
        if (msg.mLocalMessageId > 0) {
            ContentValues values = new ContentValues();
            values.put("msg_status", 2);
            context.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, values,
                    "_id=" + msg.mLocalMessageId + " and msg_status=4", null);
        }
    }

    /**
     * Query the message history from the server
     */
    public void syncAllMessageFromServer(String messageId, String toUserId) {
        // Uses a fixed batch of 100, and both hooks are empty, so the outcome shows only through
        // the notifications the wrapper broadcasts.
        mMsgManager.queryMessageExcluded(messageId, toUserId, 100,
                new QueryMessageResponseWrapper(mContext) {
                    @Override
                    public final void onSyncFinishSuccess(int returnCode, String description, JSONObject returnContent,
                                                          Bundle extra) {

                    }

                    @Override
                    public final void onSyncFinishError(Exception error) {

                    }
                });
    }

    public void synAllMessageFromServer(String fromUserId, String toUserId,
                                        int messageCountEachTime, QueryMessageResponseWrapper
                                                queryMessageResponse) {
        // Limits the batch to 1..100, e.g. 0 or 250 becomes 100 while 50 stays 50.
        if (messageCountEachTime <= 0 || messageCountEachTime > 100)
            messageCountEachTime = 100;

        mMsgManager.queryMessageExcluded(fromUserId, toUserId, messageCountEachTime, queryMessageResponse);
    }

    /**
     * Get the messages in local
     *
     * @return the list of Message objects
     * @throws NoAvailableUserException
     */

    public List<Message> getAllUnreadMessageFromLocal() throws NoAvailableUserException {
        String myNo = SdkUtils.getSupaNo(mContext, null);
        StringBuffer selectBuffer = new StringBuffer();
        // Selects incoming rows addressed to the current user with status 8, newest server time
        // first.
        selectBuffer.append("io_type=1");
        selectBuffer.append(" and " + "msg_to=" + myNo);
        selectBuffer.append(" and " + "msg_status=8");

        Cursor c = mContext.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI,
                null,
                selectBuffer.toString(),
                null, "msg_servertime desc");

        List<Message> ret = new ArrayList<Message>();
        // A null cursor gives an empty list, and rows for which readFromCursor returns null are
        // skipped. The cursor is closed once all rows are read.
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Message msg = Message.readFromCursor(c);
                    if (msg != null) {
                        ret.add(msg);
                    }
                }
                while (c.moveToNext());
            }
            c.close();
        }

        return ret;
    }

    /**
     * Get the unread messages count
     *
     * @return the count of unread messages
     * @throws SessionInvalidException
     * @throws NoAvailableUserException
     */
    public int getUnreadMessageCountFromLocal() throws SessionInvalidException,
            NoAvailableUserException {
        int n = 0;
        String myNo = SdkUtils.getSupaNo(mContext, null);
        // With no current user number this throws SessionInvalidException instead of querying.
        if (myNo != null) {
            StringBuffer selectBuffer = new StringBuffer();
            selectBuffer.append("io_type=1");
            selectBuffer.append(" and " + "msg_to=" + myNo);
            selectBuffer.append(" and " + "msg_status=8");

            // The count(_id) projection returns one row holding the match count; a null cursor or
            // no row leaves the result at 0.
            Cursor c = mContext.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI,
                    new String[]{"count(_id)"},
                    selectBuffer.toString(),
                    null, "");

            if (c != null) {
                n = 0;
                if (c.moveToFirst()) {
                    n = c.getInt(0);
                }
                c.close();
            }
        } else {
            throw new SessionInvalidException("Apus id doesn't exist");
        }

        return n;
    }

    /**
     * Used only by commitReadMessageToServer. On return code 0 it broadcasts the messages as
     * marked, and it changes no rows itself. Errors and nonzero codes are dropped silently.
     */
    final class MarkMessageWrapper extends MarkMessageResponse {
        private ArrayList<Message> messages;

        public MarkMessageWrapper(Context context, ArrayList<Message> messages) {
            super(context);
            this.messages = messages;
        }

        @Override
        public final void onSuccessResponse(int returnCode, String description, JSONObject returnContent,
                                            Bundle extra) {
            if (returnCode == 0) {
                GlobalEventNotificationApi.sendMessagesMarkedNotification(mContext, messages);
            }
        }

        @Override
        public final void onErrorResponse(Exception error) {

        }
    }

    /**
     * Put the messages list into the local cache,
     * make them 'marked as read'
     *
     * @param messages list of messages as unread
     */
    public void markMessagesRead(List<Message> messages) {
        // Updates only local rows and then sends a notification with a null payload; reporting to
        // the server is left to commitReadMessageToServer.
        markMessagesReadLocal(messages);
        GlobalEventNotificationApi.markMessageNotification(mContext, null);
    }

    /**
     * Moves each listed row from 8 to 16; rows in any other status are untouched. The id check
     * admits 0, and false is returned only for a null list.
     */
    private boolean markMessagesReadLocal(List<Message> messages) {
        if (messages == null)
            return false;

        ContentValues values;
        for (Message msg : messages) {
            if (msg.mLocalMessageId >= 0) {
                values = new ContentValues();
                values.put("msg_status", 16);
                mContext.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, values,
                        "_id=" + msg.mLocalMessageId + " and msg_status=8", null);
            }
        }

        return true;
    }

    /**
     * Moves each listed row from 16 to 32; a null list does nothing, and rows not at 16 are left
     * alone.
     */
    public void onMarkToServerSuccess(ArrayList<Message> messages) {
        if (messages == null)
            return;
        ContentValues values = null;
        for (Message msg : messages) {
            if (msg.mLocalMessageId >= 0) {
                values = new ContentValues();
                values.put("msg_status", 32);
                mContext.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, values,
                        "_id=" + msg.mLocalMessageId + " and msg_status=16", null);

            }
        }
    }

    /**
     * Commit the statuses for the read messages to server
     *
     * @throws SessionInvalidException
     * @throws NoAvailableUserException
     */
    public void commitReadMessageToServer() throws SessionInvalidException,
            NoAvailableUserException {
        // Only status-16 rows with a non-empty server id, the incoming flag and a positive row id
        // give ids, and nothing is sent when none qualify. The wrapper gets the full list, e.g.
        // three rows with one lacking a server id send two ids but notify about all three.
        ArrayList<Message> uncommittedMessages = getUnCommittedMessages();
        ArrayList<String> uncommittedMessagesIds = new ArrayList<String>();
        for (Message msg : uncommittedMessages) {
            if (!TextUtils.isEmpty(msg.mRemoteMessageId) && msg.isIncomingMessage && msg.mLocalMessageId > 0)
                uncommittedMessagesIds.add(msg.mRemoteMessageId);
        }

        MarkMessageWrapper responseWrapper = null;
        if (uncommittedMessagesIds.size() > 0) {
            responseWrapper = new MarkMessageWrapper(mContext, uncommittedMessages);
            mMsgManager.markMessage(uncommittedMessagesIds, responseWrapper);
        }
    }

    /**
     * Same selection shape as the unread query but for status 16, with no ordering. It throws
     * SessionInvalidException when there is no current user number.
     */
    private ArrayList<Message> getUnCommittedMessages() throws SessionInvalidException,
            NoAvailableUserException {
        String myNo = SdkUtils.getSupaNo(mContext, null);
        if (myNo != null) {
            StringBuffer selectBuffer = new StringBuffer();
            selectBuffer.append("io_type=1");
            selectBuffer.append(" and " + "msg_to=" + myNo);
            selectBuffer.append(" and " + "msg_status=16");

            Cursor c = mContext.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI,
                    null,
                    selectBuffer.toString(),
                    null, "");

            ArrayList<Message> ret = new ArrayList<Message>();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Message msg = Message.readFromCursor(c);
                        if (msg != null) {
                            ret.add(msg);
                        }
                    }
                    while (c.moveToNext());
                }
                c.close();
            }

            return ret;
        } else {
            throw new SessionInvalidException("Apus id doesn't exist");
        }
    }
}
