/*
 * Configures the web handler for the logout page. getUrl joins the scheme, host and the base, auth
 * and logout paths into one URI, and page caching is off. The bridge object and WebView are built
 * on first request and kept in inherited fields, so later calls return the same instances.
 * getWebView asks for the bridge first, so the bridge exists before the view that uses it. Links
 * followed inside the page go through LogoutUrlLoadingClient, which loads a URL only after
 * SdkInternalParams.validateUrl accepts it.
 */
package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.exception.ValidationException;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.Utility;
import com.telnevel.sdk.web.WebHandler;

public final class LogoutWebController extends WebHandler {
    @Override
    protected final String getUrl() {
        final StringBuilder sb = new StringBuilder();
        // The three path pieces are joined with no separator, so any slashes must already be in
        // the values SdkInternalParams returns.
        sb.append(SdkInternalParams.getBasePath()).append(SdkInternalParams.getAuthPath())
                .append(SdkInternalParams.getLogoutPath());
        return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getBaseUrl(), sb.toString(), null)
                .toString();
    }

    private static String buildLogoutUrl() {
        final StringBuilder sb = new StringBuilder();
        sb.append(SdkInternalParams.getBasePath()).append(SdkInternalParams.getAuthPath())
                .append(SdkInternalParams.getLogoutPath());
        return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getBaseUrl(), sb.toString(), null)
                .toString();
    }

    @Override
    protected final boolean isCacheEnabled() {
        return false;
    }

    @Override
    public final void validateUrl(String url) throws ValidationException {
        SdkInternalParams.validateUrl(url);
    }

    private static String getBaseUrlForLogout() {
        return SdkInternalParams.getBaseUrl();
    }

    @Override
    protected final String getBaseUrl() {
        return SdkInternalParams.getBaseUrl();
    }

    @Override
    protected final Object getJsInterface() {
        if (this.jsInterface == null) {
            // The cast needs the listener given to the constructor to be an AuthCallBack; any
            // other type fails with ClassCastException on the first call here, not at
            // construction.
            this.jsInterface = new AuthJavaScriptInterface(this, (AuthCallBack) this.callback, null);
        }
        return this.jsInterface;
    }

    @Override
    protected final WebView getWebView() {
        if (this.webView == null) {
            this.webView = new LogoutWebView(getContext(), "apusLogout", getJsInterface(), new
                    LogoutUrlLoadingClient());
        }
        return this.webView;
    }

    public LogoutWebController(Context context, Bundle params, ICallBack listener) {
        super(context, null, params, listener);
    }

    public final class LogoutUrlLoadingClient extends WebHandler.WebUrlClient {
        private LogoutWebController logoutController;

        public LogoutUrlLoadingClient() {
            super();
            this.logoutController = LogoutWebController.this;
        }

        /**
         * Returning true on every path means the WebView never navigates on its own. A URL that
         * fails validation is only logged, and the current page stays.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                this.logoutController.validateUrl(url);
                view.loadUrl(url);
            } catch (ValidationException e) {
                e.printStackTrace();
            }
            return true;
        }
    }
}
