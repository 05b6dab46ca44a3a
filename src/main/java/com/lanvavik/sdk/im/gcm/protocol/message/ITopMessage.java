/*
 * Common view of a parsed push message: its numeric type, the original Bundle, the body, the
 * receiver and restoring from a Parcel.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.os.Bundle;
import android.os.Parcel;

public interface ITopMessage {
    public int getMessageType();

    public Bundle getOriginalMessage();

    public String getMessageBody();

    String getReceiver();

    ITopMessage readFromParcel(Parcel in);
}
