/*
 * Read-only view of a Wasp SDK PushMessage exposed through the SDK's message type. Each data
 * getter reads a field of the wrapped message directly, so later changes to that object show
 * through. Local time, sender and recipient are not carried and return 0, null and null.
 * getPushMessage returns the wrapped object, which WaspPushAdapter uses to pass messages back to
 * the SDK.
 */
package com.telnevel.sdk.push.wasp;

import com.telnevel.sdk.push.AbstractPushMessage;
import com.wasp.sdk.push.model.PushMessage;

/**
 * Wraps around Wasp push message, to provide its message data information
 */

public final class WaspPushMessage extends AbstractPushMessage {
    private PushMessage message;

    /**
     * A null message is accepted here, but then every getter that reads a field throws
     * NullPointerException.
     */
    public WaspPushMessage(PushMessage message) {
        this.message = message;
    }

    @Override
    public final int getType() {
        return message.mMessageType;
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
        return message.mMsgExpire;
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
        return message.mRemoteMessageTime;
    }

    @Override
    public final long getLocalTime() {
        return 0;
    }

    @Override
    public final String getFrom() {
        return null;
    }

    @Override
    public final String getTo() {
        return null;
    }

    public final PushMessage getPushMessage() {
        return message;
    }

}
