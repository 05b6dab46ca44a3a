/*
 * Base for push adapters. It keeps the Context and PushConfig passed at construction and a public
 * registrationId that subclasses cache and overwrite.
 */
package com.telnevel.sdk.push;

import android.app.Application;
import android.content.Context;

public abstract class AbstractPushAdapter implements PushAdapter {
    private Context applicationContext = null;
    private PushConfig config = null;
    public String registrationId = null;

    public AbstractPushAdapter(Context context, PushConfig config) {
        applicationContext = context;
        this.config = config;
    }

    /**
     * Returns null when built with a null context. An Application is returned as is, and any other
     * Context is replaced by its application context.
     */
    public Context getApplicationContext() {
    	if(applicationContext == null) return null;
        if (applicationContext instanceof Application) {
            return applicationContext;
        } else {
            return applicationContext.getApplicationContext();
        }
    }

    public PushConfig getConfig() {
        return config;
    }

    protected abstract String getRegistrationId(final Context context);
}
