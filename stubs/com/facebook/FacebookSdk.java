/*
 * Stand-in for the Facebook SDK's FacebookSdk (the Facebook SDK is not to be had here): no logging
 * behaviour is enabled; initializing it names the app whose preferences the stand-in Graph API reads.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        GraphRequest.setApplicationContext(context);
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return false;
    }
}
