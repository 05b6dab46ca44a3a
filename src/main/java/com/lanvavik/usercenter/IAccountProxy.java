/*
 * Contract for starting a login and getting its result through three callback methods.
 */
package com.lanvavik.usercenter;

import android.content.Context;

public interface IAccountProxy {

    public interface LoginCallback {
        void onRegisterSuccess(String accountJson);

        void onLoginFailed(int errorCode);

        void onLoginCancel();
    }

    void login(Context context, String from, LoginCallback callback);

    void destory();
}
