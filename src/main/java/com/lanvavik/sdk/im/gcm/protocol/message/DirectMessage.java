/*
 * Holds a direct message: the original push Bundle, its body text and its receiver, filled by
 * setters and exposed through ITopMessage with type MESSAGE_TYPE_DIRECTMSG. As a Parcelable it
 * writes only the receiver and then the body. CREATOR reads them back in the same order into a new
 * instance, so a parcelled copy carries no original Bundle.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DirectMessage implements ITopMessage, Parcelable {
    private Bundle mBundle = null;
    private String mMessageBody = null;
    private String mReceiver = null;

    @Override
    public int getMessageType() {

        return MessageProtocol.TopLevelMessage.MESSAGE_TYPE_DIRECTMSG;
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

    @Override
    public String getReceiver() {
        return mReceiver;
    }

    public void setReceiver(String receiver) {
        mReceiver = receiver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel: receiver first, then body.
        dest.writeString(mReceiver);
        dest.writeString(mMessageBody);
    }

    @Override
    public ITopMessage readFromParcel(Parcel in) {
        // Builds a fresh instance instead of filling this one, so the object it is called on is
        // left unchanged.
        DirectMessage message = new DirectMessage();
        message.mReceiver = in.readString();
        message.mMessageBody = in.readString();
        return message;
    }

    // Define a type to be parcelled.
    public static final Parcelable.Creator<DirectMessage> CREATOR = new Parcelable.Creator() {
        public DirectMessage createFromParcel(Parcel in) {
            // The throwaway instance only supplies readFromParcel; the object returned is the new
            // one it builds.
            return (DirectMessage) new DirectMessage().readFromParcel(in);
        }

        public DirectMessage[] newArray(int size) {
            return new DirectMessage[size];
        }
    };

}
