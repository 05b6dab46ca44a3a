/*
 * Checked exception with a message and no other fields.
 */
package com.lanvavik.sdk.im.exception;

public class UNameOrPwdErrorException extends Exception {

    public UNameOrPwdErrorException(String message) {
        super(message);
    }
}
