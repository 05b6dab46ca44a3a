package com.telnevel.sdk.auth;

import android.os.Bundle;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.exception.ValidationException;
import com.telnevel.sdk.internal.BaseRequestTask;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.Utility;

/**
 * @desc 注销任务
 *
 */
public final class LogoutTask extends BaseRequestTask {
    @Override
    protected final String getUrl() {
        // The path here is the literal "apus/logout", not the configured logout path that
        // buildLogoutUrl joins together.
        return Utility.buildUri(
                SdkInternalParams.getScheme(),
                SdkInternalParams.getHost(),
                "apus/logout", null).toString();
    }

    private static String buildLogoutUrl() {
        return Utility.buildUri(
        		SdkInternalParams.getScheme(),
                SdkInternalParams.getHost(),
                SdkInternalParams.getWebPath() + SdkInternalParams.getAuthPath() +
                SdkInternalParams.getLogoutPath(), null).toString();
    }

    private static String getApiBase() {
        return SdkInternalParams.getHost();
    }

    private static void applyParams(String params) throws ValidationException {
        SdkInternalParams.validateUrl(params);
    }

    @Override
    protected final void handleResult(ICallBack listener) {
        ((AuthCallBack) listener).onLogout();
        // When started from ApusAuthImpl.logout, the user is already null, and this keeps it null
        // after the request.
        AuthManager.setCurrentUser(null);
    }

    @Override
    protected final void addParams(Bundle params) {
        params.putString("ajax", "1");
    }

    @Override
    protected final boolean isPost() {
        return true;
    }
}
