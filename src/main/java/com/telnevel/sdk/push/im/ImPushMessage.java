/*
 * Read-only view of one IM SDK Message through PushMessage, returning the Message's public fields
 * directly. getMessage hands back the wrapped object so ImPushAdapter can pass it to MessageApi.
 */
package com.telnevel.sdk.push.im;

import com.lanvavik.sdk.im.api.message.Message;
import com.telnevel.sdk.push.AbstractPushMessage;

public final class ImPushMessage extends AbstractPushMessage {
    private Message message = null;

    /**
     * A null message is accepted here, but every getter that reads a field would then throw
     * NullPointerException.
     */
    public ImPushMessage(Message message) {
        this.message = message;
    }

    @Override
    public final int getType() {
        return message.mReceiverType;
    }

    @Override
    public final String getBody() {
        return message.mMessageBody;
    }

    @Override
    public final int getStatus() {
        return message.mStatus;
    }

    @Override
    public final long getExpiration() {
        // Nothing is read from the Message, so the expiration is always 0.
        return 0;
    }

    @Override
    public final long getLocalId() {
        return message.mLocalMessageId;
    }

    @Override
    public final String getRemoteId() {
        return message.mRemoteMessageId;
    }

    @Override
    public final long getRemoteTime() {
        return message.mServerTime;
    }

    @Override
    public final long getLocalTime() {
        return message.mLocalMessageTime;
    }

    @Override
    public final String getFrom() {
        return message.mFrom;
    }

    @Override
    public final String getTo() {
        return message.mTo;
    }

    public final Message getMessage() {
        return message;
    }
}
