package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.web.WebDialog;
import com.telnevel.sdk.web.WebHandler;

/**
 * Dialog that hosts the logout page; its controller is a LogoutWebController.
 */
public final class LogoutWebManager extends WebDialog {
    @Override
    protected final WebHandler createHandler(Context context, Bundle params, ICallBack listener) {
        // Keeps the controller in the inherited handler field as well as returning it, so later
        // dialog code can reach it.
        this.handler = new LogoutWebController(context, params, listener);
        return this.handler;
    }

    /**
     * The listener must be an AuthCallBack, which the logout page's bridge casts it to.
     */
    public LogoutWebManager(Context context, Bundle params, ICallBack listener) {
        super(context, null, params, listener);
    }
}
