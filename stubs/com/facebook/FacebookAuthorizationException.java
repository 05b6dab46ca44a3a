/*
 * Stand-in for the Facebook SDK's FacebookAuthorizationException (the Facebook SDK is not to be
 * had here).
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
