/*
 * Checked exception holding just a message string; no cause attached.
 */
package com.lanvavik.sdk.im.exception;

public class NoAvailableUserException extends Exception {

    public NoAvailableUserException(String message) {
        super(message);
    }
}
