package com.wasp.sdk.push.response;

import android.content.Context;

import com.lanvavik.sdk.im.responses.message.BindConnResponse;

/**
 * Result of binding the device for push: onSuccessResponse gets every parsed error code.
 */
public abstract class PushBindResponse extends BindConnResponse {

    public PushBindResponse(Context context) {
        super(context);
    }
}
