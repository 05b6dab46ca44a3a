/*
 * Holds one chat message and moves it between four forms: a Parcel, a row from the message content
 * provider, a ContentValues insert, and the JSON object delivered by the server. parseMessage
 * builds an incoming message from JSON. isIncomingMsgExist checks whether a row with the same
 * remote id, sender and receiver is already stored. persistIncomingMsg inserts the message and
 * records the new row id in mLocalMessageId. writeToParcel and readFromParcel must keep the same
 * field order, because the parcel carries no field names.
 */
package com.lanvavik.sdk.im.api.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.SdkUtils;

import java.util.List;

import org.json.JSONObject;

public class Message implements Parcelable {
    /**
     * Stays -1 until persistIncomingMsg reads the new row id or readFromCursor loads _id.
     */
    public long mLocalMessageId = -1;
    /**
     * parseMessage fills this in seconds, not milliseconds.
     */
    public long mLocalMessageTime = 0;
    public String mRemoteMessageId = null;
    public long mRemoteMessageTime = 0;
    public String mMessageBody = null;
    public String mTo = null;
    public static final int RECEIVERTYPESINGLE = 1;
    public static final int RECEIVERTYPEGROUP = 2;
    public int mReceiverType = RECEIVERTYPESINGLE;
    public int mStatus = -1;
    public String mFrom = null;
    public boolean isIncomingMessage = false;
    /**
     * Set by parseMessage; persistIncomingMsg compares it with mRemoteMessageTime to pick
     * msg_status and stores it as servertime.
     */
    public long mServerTime = 0;

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator() {
        public Message createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the parcel layout, and readFromParcel reads the same ten
        // values in the same sequence. Adding a field means changing both methods.
        dest.writeLong(mLocalMessageId);
        dest.writeLong(mLocalMessageTime);
        dest.writeString(mRemoteMessageId);
        dest.writeLong(mRemoteMessageTime);
        dest.writeString(mMessageBody);
        dest.writeString(mTo);
        dest.writeInt(mReceiverType);
        dest.writeString(mFrom);
        // The boolean travels as an int: 1 for true, 0 for false.
        dest.writeInt(isIncomingMessage ? 1 : 0);
        dest.writeInt(mStatus);
    }

    public static Message readFromParcel(Parcel in) {
        Message message = new Message();
        message.mLocalMessageId = in.readLong();
        message.mLocalMessageTime = in.readLong();
        message.mRemoteMessageId = in.readString();
        message.mRemoteMessageTime = in.readLong();
        message.mMessageBody = in.readString();
        message.mTo = in.readString();
        message.mReceiverType = in.readInt();
        message.mFrom = in.readString();
        // Any value other than 1 reads back as false.
        message.isIncomingMessage = (in.readInt() == 1 ? true : false);
        message.mStatus = in.readInt();
        return message;
    }

    /**
     * Returns null for a null cursor. Otherwise it reads the cursor's current row by column name,
     * so the caller must position the cursor first.
     */
    public static Message readFromCursor(Cursor cursor) {
        Message message = null;
        if (cursor != null) {
            message = new Message();
            message.mLocalMessageId = cursor.getLong(cursor.getColumnIndex("_id"));
            message.mLocalMessageTime = cursor.getLong(cursor
                    .getColumnIndex("msg_localtime"));
            message.mRemoteMessageId = cursor.getString(cursor.getColumnIndex("msg_id"));
            message.mRemoteMessageTime = cursor.getLong(cursor
                    .getColumnIndex("msg_servertime"));
            message.mMessageBody = cursor.getString(cursor.getColumnIndex("msg_content"));
            message.mTo = cursor.getString(cursor.getColumnIndex("msg_to"));
            message.mReceiverType = cursor.getInt(cursor.getColumnIndex("msg_type"));
            message.mFrom = cursor.getString(cursor.getColumnIndex("msg_from"));
            // io_type 1 marks an incoming row, which is the value persistIncomingMsg writes.
            message.isIncomingMessage = (cursor.getInt(cursor.getColumnIndex("io_type")) == 1);
            message.mStatus = cursor.getInt(cursor.getColumnIndex("msg_status"));
        }
        return message;
    }

    /**
     * Persist a incoming message
     */
    public Uri persistIncomingMsg(Context context) {
        ContentValues values = new ContentValues();
        values.put("io_type", 1);
        values.put("msg_from", mFrom);
        values.put("msg_to", mTo);
        values.put("msg_id", mRemoteMessageId);
        values.put("msg_localtime", mLocalMessageTime);
        values.put("msg_servertime", mRemoteMessageTime);
        values.put("msg_content", mMessageBody);
        // Example: mServerTime 100 and mRemoteMessageTime 120 give status 16, while equal times or
        // mServerTime 130 give 8.
        if (mServerTime < mRemoteMessageTime) {
            values.put("msg_status", 16);
        } else {
            values.put("msg_status", 8);
        }
        // msg_type is written as RECEIVERTYPESINGLE here, whatever mReceiverType holds.
        values.put("msg_type", RECEIVERTYPESINGLE);
        values.put("servertime", mServerTime);
        Uri uri = context.getContentResolver().insert(DbProvider.CONTENT_MESSAGE_URI,
                values);
        if (uri != null) {
            List<String> pathSegments = uri.getPathSegments();
            // The row id is taken from the second path segment: a returned uri whose path is
            // /message/42 sets mLocalMessageId to 42. A null uri or a shorter path returns null
            // and leaves the id unchanged. A non-numeric segment makes Long.parseLong throw.
            if (pathSegments != null && pathSegments.size() >= 2) {
                mLocalMessageId = Long.parseLong(pathSegments.get(1));
                return uri;
            }
        }
        return null;
    }

    /**
     * Checks whether the incoming message is already stored locally.
     */
    public static boolean isIncomingMsgExist(Context context, Message message) {
        // Matches on remote id, io_type 1, sender and receiver together. The message counts as
        // existing if any such row is found, and the cursor is closed either way.
        StringBuilder where = new StringBuilder();
        where.append("msg_id").append("=? and ")
                .append("io_type").append("=?  and ")
                .append("msg_from").append("=? and ")
                .append("msg_to").append("=? ");
        Cursor cursor = context.getContentResolver()
                .query(DbProvider.CONTENT_MESSAGE_URI,
                        null,
                        where.toString(),
                        new String[] {
                                message.mRemoteMessageId,
                                String.valueOf(1),
                                message.mFrom,
                                message.mTo
                        },
                        null);

        boolean exist = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                exist = true;
            }
            cursor.close();
        }

        return exist;
    }

    /**
     * Parsing Message instance from JsonObject.
     */
    public static Message parseMessage(Context context, JSONObject json, boolean base64,
                                       long servertime)
            throws Exception {
        // getString and getLong throw JSONException when a key is missing, so all four fields are
        // required.
        String mid = json.getString("messageId");
        String from = json.getString("from");
        String message = json.getString("message");
        long time = json.getLong("time");

        Message result = new Message();
        result.isIncomingMessage = true;
        result.mFrom = from;
        result.mRemoteMessageId = mid;

        // With base64 set, an empty message leaves mMessageBody null, and decoded bytes become
        // text in the platform's default charset.
        if (base64) {
            if (!TextUtils.isEmpty(message)) {
                byte[] decode = Base64.decode(message, Base64.DEFAULT);
                result.mMessageBody = new String(decode);
            }
        } else {
            result.mMessageBody = message;
        }

        result.mRemoteMessageTime = time;
        // The receiver comes from SdkUtils.getSupaNo, not from the JSON, and mReceiverType stays
        // RECEIVERTYPESINGLE.
        result.mTo = SdkUtils.getSupaNo(context, null);
        result.mLocalMessageTime = System.currentTimeMillis() / 1000;
        result.mServerTime = servertime;
        return result;
    }
}
