/*
 * Lazily creates one shared instance that routes login requests. login keeps the caller's
 * callback, then either reports the current account at once or opens the login screen. The public
 * callback methods pass outcomes to that kept callback until destory clears it.
 */
package com.lanvavik.usercenter;

import android.content.Context;

import com.lanvavik.sdk.im.activity.ApusLoginActivity;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;

public class AccountProxyImpl implements IAccountProxy {

    /**
     * Holds only the latest callback, since each login call replaces it; the callback methods drop
     * events while it is null.
     */
    private LoginCallback mLoginCallback;
    private AccountProxyImpl() {

    }

    private static AccountProxyImpl mInstance = null;

    public static AccountProxyImpl getInstance() {
        if (mInstance == null) {
            mInstance = new AccountProxyImpl();
        }
        return mInstance;
    }

    @Override
    public void login(Context context, String from, LoginCallback loginCallback) {
        mLoginCallback = loginCallback;
        ApusAccountManager.Account account = ApusAccountManager.Account.getCurrentAccount(context);
        if (account == null) {
            ApusLoginActivity.startMe(context, ApusLoginActivity.class);
        } else {
            callbackSuccess(account);
        }
    }

    public void callbackSuccess(ApusAccountManager.Account account) {
        if (mLoginCallback != null && account != null) {
            // Success goes through onRegisterSuccess with the account as JSON, even when the user
            // was already signed in.
            mLoginCallback.onRegisterSuccess(account.toJson());
        }
    }

    public void callbackFail(int type) {
        if (mLoginCallback != null) {
            mLoginCallback.onLoginFailed(type);
        }
    }

    public void callbackCancel() {
        if (mLoginCallback != null) {
            mLoginCallback.onLoginCancel();
        }
    }

    @Override
    public void destory() {
        // Clearing the instance makes the next getInstance call build a fresh object.
        mInstance = null;
        mLoginCallback = null;
    }
}
