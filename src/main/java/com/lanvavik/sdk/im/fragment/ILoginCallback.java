package com.lanvavik.sdk.im.fragment;

import com.lanvavik.sdk.im.api.account.ApusAccountManager;

/**
 * Login callback.
 */
public interface ILoginCallback {
    /**
     * Values passed to onLoginFailed; all are negative.
     */
    public static final int ERROR_AUTHORIZATION = -100;
    public static final int ERROR_NET = -101;
    public static final int ERROR_OTHER = -102;

    /**
     * pre prepare callback
     *
     * @param type register type, such as 2 for Google or 3 for Facebook
     */
    public void onPrePrepare(int type);

    /**
     * pre register callback.
     *
     * @param type register type, such as 2 for Google or 3 for Facebook
     */
    public void onPreRegister(int type);

    /**
     * prepare finish callback.
     */
    public void onPrepareFinish();

    /**
     * register success callback.
     *
     * @param account im login account.
     */
    public void onRegisterSuccess(ApusAccountManager.Account account);

    /**
     * login failed.
     *
     * @param type error code, @see ILoginCallback.ERROR_AUTHORIZATION, ILoginCallback.ERROR_NET,
     *             ILoginCallback.ERROR_OTHER
     */
    public void onLoginFailed(int type);
}
