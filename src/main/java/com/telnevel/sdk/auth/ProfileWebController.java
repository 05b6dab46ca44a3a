/*
 * Configures the web handler for the profile page. The URL is assembled from the scheme, host and
 * the base, auth and profile paths, and caching is disabled. A ProfileJavaScriptInterface bridge
 * and a ProfileWebView are created lazily, and both are kept for reuse. getWebView builds the
 * bridge first so the view can receive it. Each navigation inside the page is passed to
 * ProfileUrlLoadingClient, which loads the target only when validateUrl raises no
 * ValidationException.
 */
package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.telnevel.sdk.exception.ValidationException;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.Utility;
import com.telnevel.sdk.web.WebHandler;

public final class ProfileWebController extends WebHandler {
    @Override
    protected final String getUrl() {
        final StringBuilder sb = new StringBuilder();
        // The segments are joined without separators, so the slashes come from the
        // SdkInternalParams values themselves.
        sb.append(SdkInternalParams.getBasePath()).append(SdkInternalParams.getAuthPath())
                .append(SdkInternalParams.getProfilePath());
        return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getBaseUrl(), sb.toString(), null)
                .toString();
    }

    private static String buildProfileUrl() {
        final StringBuilder sb = new StringBuilder();
        sb.append(SdkInternalParams.getBasePath()).append(SdkInternalParams.getAuthPath())
                .append(SdkInternalParams.getProfilePath());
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

    private static String getBaseUrlForProfile() {
        return SdkInternalParams.getBaseUrl();
    }

    @Override
    protected final String getBaseUrl() {
        return SdkInternalParams.getBaseUrl();
    }

    @Override
    protected final Object getJsInterface() {
        if (this.jsInterface == null) {
            // The constructor accepts only a ProfileCallBack, and this cast relies on the
            // inherited callback field holding that same listener.
            this.jsInterface = new ProfileJavaScriptInterface(this, (ProfileCallBack) this
                    .callback);
        }
        return this.jsInterface;
    }

    @Override
    protected final WebView getWebView() {
        if (this.webView == null) {
            this.webView = new ProfileWebView(getContext(), "apusProfile", getJsInterface(), new
                    ProfileUrlLoadingClient());
        }
        return this.webView;
    }

    public ProfileWebController(Context context, Bundle params, ProfileCallBack listener) {
        super(context, null, params, listener);
    }

    public final class ProfileUrlLoadingClient extends WebHandler.WebUrlClient {
        private ProfileWebController profileController;

        public ProfileUrlLoadingClient() {
            super();
            this.profileController = ProfileWebController.this;
        }

        /**
         * Both branches return true, so the WebView's default navigation never runs. A rejected
         * URL is logged and dropped, and the page does not change.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                this.profileController.validateUrl(url);
                view.loadUrl(url);
            } catch (ValidationException e) {
                e.printStackTrace();
            }
            return true;
        }
    }
}
