package com.lanvavik.sdk.im.response;

import android.os.Bundle;

/**
 * Receives a parsed reply together with the request's status bundle.
 */
public interface ResponseListener<T> {
    void onResponse(T response, Bundle extra);
}
