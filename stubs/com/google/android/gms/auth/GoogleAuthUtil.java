/*
 * Stand-in for Google Play services' GoogleAuthUtil (Play services are not to be had here). A
 * token is given only for a Google account that is on the device; it is the stand-in server auth
 * code "standin-auth-code:<account name>", which the stand-in account server takes in place of
 * Google's code exchange.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String AUTH_CODE_PREFIX = "standin-auth-code:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return AUTH_CODE_PREFIX + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    /** Nothing is cached here, so there is nothing to drop. */
    public static void invalidateToken(Context context, String token) {
    }
}
