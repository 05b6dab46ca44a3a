/*
 * Stand-in for the Facebook SDK's FacebookSdk (the Facebook SDK is not to be had here): no logging
 * behaviour is enabled.
 */
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return false;
    }
}
