package com.lanvavik.sdk.im.responses.user;

import android.content.Context;

/**
 * Reply to a user-name and password login; like a registration, any non-zero code fails.
 */
public abstract class ApusLoginResponse extends ApusRegistrationResponse {

    public ApusLoginResponse(Context context) {
        super(context);
    }
}
