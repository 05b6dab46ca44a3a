/*
 * TelneVelException subtype with four constructors that pass a message, a cause, both or neither
 * straight to the superclass, adding no state or behavior of its own.
 */
package com.telnevel.sdk.exception;

import com.telnevel.sdk.TelneVelException;

public class TelneVelCanceledException extends TelneVelException {

    public TelneVelCanceledException() {
        super();
    }

    public TelneVelCanceledException(String s) {
        super(s);
    }

    public TelneVelCanceledException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public TelneVelCanceledException(Throwable throwable) {
        super(throwable);
    }
}
