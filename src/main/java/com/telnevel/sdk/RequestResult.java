/*
 * Request result type whose two constructors pass status, message, value and an optional object to
 * CallBackResult.
 */
package com.telnevel.sdk;

public class RequestResult extends CallBackResult {

    public RequestResult(int status, String statusMessage, String value) {
        super(status, statusMessage, value);
    }

    public RequestResult(int status, String statusMessage, String value, Object obj) {
        super(status, statusMessage, value, obj);
    }

}
