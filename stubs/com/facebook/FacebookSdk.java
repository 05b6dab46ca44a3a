/*
 * Stand-in for the Facebook SDK's FacebookSdk (the Facebook SDK is not to be had here): no logging
 * behaviour is enabled, and initializing it has nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return false;
    }
}
