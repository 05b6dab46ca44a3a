/*
 * Turns registration-id, logout and session-expiry events into changes on the current account
 * stored through ApusAccountManager.Account. Each handler looks the current account up again and
 * does nothing when no row has status 1 or 4. Logout also broadcasts a global logout event.
 */
package com.lanvavik.sdk.im.api.account;

import android.content.Context;

import com.lanvavik.sdk.im.GlobalEventNotificationApi;

public class AccountApi {

    private Context mContext = null;

    public AccountApi(Context ctx) {
        mContext = ctx;
    }

    /**
     * Moves the current account from status 4 to 1. The old-value guard makes the update a no-op
     * if the row is no longer at 4.
     */
    public void onRegistrationIdBound() {
        ApusAccountManager.Account localAccount = ApusAccountManager.Account
                .getCurrentAccount(mContext);

        if (localAccount != null) {
            localAccount.setAccountStatus(mContext, 1, 4);
        }
    }

    /**
     * The reverse of onRegistrationIdBound: status goes from 1 back to 4, and only while the row
     * is still at 1.
     */
    public void onRegistrationIdLost() {
        ApusAccountManager.Account localAccount = ApusAccountManager.Account
                .getCurrentAccount(mContext);
        if (localAccount != null) {
            localAccount.setAccountStatus(mContext, 4, 1);
        }
    }

    public void onLogout() {
        ApusAccountManager.Account localAccount = ApusAccountManager.Account
                .getCurrentAccount(mContext);
        if (localAccount != null) {
            // move the current account out of the current statuses (1 -> 2, 4 -> 0)
            if (localAccount.mAccountStatus == 1) {
                localAccount.setAccountStatus(mContext, 2, 1);
            } else if (localAccount.mAccountStatus == 4) {
                localAccount.setAccountStatus(mContext, 0, 4);
            }

            // Sent only when a current account existed.
            GlobalEventNotificationApi.sendNotification(mContext,
                    GlobalEventNotificationApi.EVENT_TYPE_ACCOUNT_LOGOUT, null);
        }
    }

    public void onSessionIdExpire() {
        ApusAccountManager.Account localAccount = ApusAccountManager.Account
                .getCurrentAccount(mContext);

        if (localAccount != null) {
            localAccount.disableSession(mContext);
        }
    }

    public ApusAccountManager.Account getCurrentAccount() {
        return ApusAccountManager.Account
                .getCurrentAccount(mContext);
    }
}
