/*
 * Thin base for form-parameter requests that passes its arguments straight to BaseParamsRequest.
 */
package com.lanvavik.sdk.im.requests.user;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.request.BaseParamsRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

/**
 * Base of the account requests: form parameters sent to the user server.
 */
public abstract class UserBaseRequest extends BaseParamsRequest {

    public UserBaseRequest(Context context, int method, String url,
                           ResponseListener<ResponseObject> listener,
                           Response.ErrorListener errorListener) {
        // Method and URL pass through unchanged: unlike the message and relation bases, no host is
        // prefixed here.
        super(context, method, url, listener, errorListener);
    }
}
