package com.lanvavik.sdk.im.exception;

import com.android.volley.AuthFailureError;

/**
 * Thrown from a request's getHeaders(), so it is an AuthFailureError that Volley hands unchanged
 * to the request's ErrorListener.
 */
public class SessionInvalidException extends AuthFailureError {

    public SessionInvalidException(String message) {
        super(message);
    }
}
