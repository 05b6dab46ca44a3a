/*
 * Holds a sync message for ITopMessage: the original push Bundle, the body and the receiver, set
 * by GcmMessageAnalyzer and returned as they are, with type MESSAGE_TYPE_SYNC. Unlike
 * DirectMessage it is not Parcelable.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.os.Bundle;
import android.os.Parcel;

public class SyncMessage implements ITopMessage {
    private Bundle mBundle = null;
    private String mMessageBody = null;
    /**
     * Package-private, so classes in this package can set it directly as well as through
     * setReceiver.
     */
    String mReceiver = null;

    @Override
    public int getMessageType() {

        return MessageProtocol.TopLevelMessage.MESSAGE_TYPE_SYNC;
    }

    @Override
    public Bundle getOriginalMessage() {

        return mBundle;
    }

    @Override
    public String getMessageBody() {

        return mMessageBody;
    }

    public void setOriginalMessage(Bundle bundle) {

        mBundle = bundle;
    }

    public void setMessageBody(String body) {

        mMessageBody = body;
    }

    public void setReceiver(String receiver) {
        mReceiver = receiver;
    }

    @Override
    public String getReceiver() {
        return mReceiver;
    }

    @Override
    public ITopMessage readFromParcel(Parcel in) {
        return null;
    }
}
