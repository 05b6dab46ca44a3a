/*
 * Checked exception built from a message alone, without a cause.
 */
package com.lanvavik.sdk.im.exception;

public class ParseResponseException extends Exception {

    public ParseResponseException(String message) {
        super(message);
    }
}
