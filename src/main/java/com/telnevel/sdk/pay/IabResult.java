/*
 * Carries a billing response code and message as a RequestResult with no data, and reports user
 * cancellation when the code equals PayCode.CODE_USRE_CANCELED.
 */
package com.telnevel.sdk.pay;

import com.telnevel.sdk.RequestResult;

public class IabResult extends RequestResult {
    public IabResult(int statusCode, String statusMessage) {
        super(statusCode, statusMessage, null);
    }

    public int getResponse() {
        return getStatusCode();
    }

    public String getMessage() {
        return getStatusMessage();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }

    public boolean isUserCanceled() {
        return getStatusCode() == PayCode.CODE_USRE_CANCELED;
    }
}
