/*
 * TelneVelException subtype whose no-argument form uses the class name as its message; the other
 * form takes a custom message.
 */
package com.telnevel.sdk.exception;

import com.telnevel.sdk.TelneVelException;

public class SdkNotInitializedException extends TelneVelException {

    public SdkNotInitializedException() {
        super("SdkNotInitializedException");
    }

    public SdkNotInitializedException(String message) {
        super(message);
    }
}
