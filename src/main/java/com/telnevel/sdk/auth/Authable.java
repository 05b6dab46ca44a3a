/*
 * Login, logout and token-refresh operations, each taking a context and reporting through a
 * callback.
 */
package com.telnevel.sdk.auth;

import android.content.Context;

import com.telnevel.sdk.RequestCallBack;

public interface Authable {
    public void login(final Context context, final String uri, final AuthCallBack callback);

    public void logout(final Context context, final AuthCallBack callback);

    public void refurbishToken(final Context context, final RequestCallBack callBack);
}
