/*
 * Creates a PayWebController as the dialog's handler and stores it in the inherited handler field
 * as well as returning it.
 */
package com.telnevel.sdk.pay;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.web.WebDialog;
import com.telnevel.sdk.web.WebHandler;

/**
 * Dialog that shows the web pay page and reports through a PayCallBack.
 */
public final class PayWebManager extends WebDialog {
    @Override
    protected final WebHandler createHandler(Context context, Bundle params, ICallBack listener) {
        // The cast works because the listener is a PayCallBack, which the constructor requires.
        this.handler = new PayWebController(context, params, (PayCallBack) listener);
        return this.handler;
    }

    public PayWebManager(Context context, Bundle params, PayCallBack listener) {
        super(context, null, params, listener);
    }
}
