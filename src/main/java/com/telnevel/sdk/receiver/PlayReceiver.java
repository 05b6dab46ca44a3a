/*
 * Subclass of AbstractPlayReceiver that overrides only the AppsFlyer processing hook, with an
 * empty body, and inherits everything else.
 */
package com.telnevel.sdk.receiver;

import android.content.Context;
import android.content.Intent;

import org.ralvitix.openapi.AbstractPlayReceiver;

/**
 * 
 * 播放应用receiver
 * 
 */
public class PlayReceiver extends AbstractPlayReceiver {

    @Override
    protected void onProcessAppsFlyer(Intent intent, Context context, String pkg) {
        // Intentionally does nothing.
    }

}
