/*
 * Plain checked exception; the message is its only state.
 */
package com.lanvavik.sdk.im.exception;

public class NoResponseCookieHeaderException extends Exception {

    public NoResponseCookieHeaderException(String message) {
        super(message);
    }
}
