/*
 * A checked exception that wraps an IabResult built from a response code and message. That message
 * becomes the exception message, a cause can be chained, and getResult returns the stored result.
 */
package com.telnevel.sdk.pay.giab;

import com.telnevel.sdk.pay.IabResult;

public final class IabException extends Exception {
    private IabResult result;

    private IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    private IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult associated with this exception. */
    public final IabResult getResult() { return result; }
}
