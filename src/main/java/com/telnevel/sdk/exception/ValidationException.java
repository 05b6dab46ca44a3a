/*
 * Checked exception, extending Exception directly, that validateUrl declares; the URL loading
 * clients catch it, log it and skip the load.
 */
package com.telnevel.sdk.exception;

public class ValidationException extends Exception {
    public ValidationException() {}

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(String detailMessage) {
        super(detailMessage);
    }
}
