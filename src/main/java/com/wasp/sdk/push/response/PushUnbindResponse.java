package com.wasp.sdk.push.response;

import android.content.Context;

import com.lanvavik.sdk.im.responses.message.UnbindConnResponse;

/**
 * Result of unbinding the device from push: onSuccessResponse gets every parsed error code.
 */
public abstract class PushUnbindResponse extends UnbindConnResponse {

    public PushUnbindResponse(Context context) {
        super(context);
    }
}
