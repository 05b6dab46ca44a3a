/*
 * Checked exception that carries only a message, with no cause.
 */
package com.lanvavik.sdk.im.exception;

public class InvalidParamException extends Exception {

    public InvalidParamException(String message) {
        super(message);
    }
}
