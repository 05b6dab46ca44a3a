/*
 * Stand-in for the Facebook SDK's AccessToken (the Facebook SDK is not to be had here): only the
 * members the login screen calls.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }
}
