/*
 * Turns a received push Bundle into a typed message. The Bundle is copied and its "type" string is
 * mapped through MessageProtocol.TopLevelMessage.convertType. For "sync" or "directmsg" a
 * SyncMessage or DirectMessage is filled with the copy, the body and the receiver; any other type
 * yields null.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.os.Bundle;

public class GcmMessageAnalyzer {
    public static ITopMessage parseMessage(Bundle bundle) {
        ITopMessage result = null;

        // The copy keeps the message detached from later changes to the caller's Bundle; putAll
        // copies only the top-level mappings.
        Bundle contentBundle = new Bundle();
        contentBundle.putAll(bundle);
        String type = contentBundle.getString(MessageProtocol.TopLevelMessage.KEY_MESSAGE_TYPE);

        int msgType = MessageProtocol.TopLevelMessage.convertType(type);

        String body = contentBundle.getString(MessageProtocol.TopLevelMessage.KEY_MESSAGE_BODY);
        String receiver = contentBundle.getString(MessageProtocol.TopLevelMessage.KEY_MESSAGE_RECEIVER);


        switch (msgType) {
            case MessageProtocol.TopLevelMessage.MESSAGE_TYPE_SYNC:
                result = new SyncMessage();
                ((SyncMessage) result).setOriginalMessage(contentBundle);
                ((SyncMessage) result).setMessageBody(body);
                ((SyncMessage) result).setReceiver(receiver);
                break;
            case MessageProtocol.TopLevelMessage.MESSAGE_TYPE_DIRECTMSG:
                result = new DirectMessage();
                ((DirectMessage) result).setOriginalMessage(contentBundle);
                ((DirectMessage) result).setMessageBody(body);
                ((DirectMessage) result).setReceiver(receiver);
                break;
            // An unknown or missing type, e.g. "chat" or null, leaves result null, so callers must
            // null-check the return value.
            default:
                break;
        }

        return result;
    }
}
