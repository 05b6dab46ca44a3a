package com.lanvavik.sdk.im.responses.user;

import android.content.Context;

/**
 * Reply to a registration or sign-in through a third-party token.
 */
public abstract class FacebookRegistrationResponse extends RegistrationReponse {

    public FacebookRegistrationResponse(Context context) {
        super(context);
    }

    @Override
    public void onError(Exception e) {
    }
}
