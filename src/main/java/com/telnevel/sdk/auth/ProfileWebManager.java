/*
 * Dialog that hosts the profile page. createHandler builds a ProfileWebController from the
 * dialog's context, params and listener.
 */
package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.web.WebDialog;
import com.telnevel.sdk.web.WebHandler;

public final class ProfileWebManager extends WebDialog {
    @Override
    protected final WebHandler createHandler(Context context, Bundle params, ICallBack listener) {
        // The controller is stored in the inherited handler field as well as returned, so the
        // dialog can reach it after creation.
        this.handler = new ProfileWebController(context, params, (ProfileCallBack)
                listener);
        return this.handler;
    }

    /**
     * The listener type is narrowed here so createHandler can cast it without checking.
     */
    public ProfileWebManager(Context context, Bundle params, ProfileCallBack listener) {
        super(context, null, params, listener);
    }
}
