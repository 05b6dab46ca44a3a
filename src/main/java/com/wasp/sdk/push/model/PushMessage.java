/*
 * Wraps a stored Message by copying its fields one by one in the constructor. mMessageType and
 * mMsgExpire are not copied and stay 0 unless they are set afterwards.
 */
package com.wasp.sdk.push.model;

import com.lanvavik.sdk.im.api.message.Message;

/**
 * A push message: a stored message with its type and expiry.
 */
public class PushMessage extends Message {
    public int mMessageType = 0;
    public long mMsgExpire = 0;

    /**
     * A field added to Message must also be copied here, or the wrapper keeps that field's default
     * value.
     */
    public PushMessage(Message message) {
        mLocalMessageId = message.mLocalMessageId;
        mLocalMessageTime = message.mLocalMessageTime;
        mRemoteMessageId = message.mRemoteMessageId;
        mRemoteMessageTime = message.mRemoteMessageTime;
        mMessageBody = message.mMessageBody;
        mTo = message.mTo;
        mReceiverType = message.mReceiverType;
        mStatus = message.mStatus;
        mFrom = message.mFrom;
        isIncomingMessage = message.isIncomingMessage;
        mServerTime = message.mServerTime;
    }
}
