/*
 * Checked exception for payment failures. Each of its four constructors only forwards a message
 * and/or a cause to Exception.
 */
package com.telnevel.sdk.pay;

/**
 * Exception thrown when a payment fails.
 *
 */
public class PayException extends Exception {
    public PayException() {
    }

    public PayException(String detailMessage) {
        super(detailMessage);
    }

    public PayException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PayException(Throwable throwable) {
        super(throwable);
    }
}
