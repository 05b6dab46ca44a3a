/*
 * Builds the pay page url from SdkInternalParams (scheme, host, base path, pay path and web_pay).
 * Its url check accepts only the configured scheme and host. It creates the bridge and the web
 * view on first use and caches each in an inherited field.
 */
package com.telnevel.sdk.pay;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.telnevel.sdk.exception.ValidationException;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.Utility;
import com.telnevel.sdk.web.WebHandler;

/**
 * Opens the web pay page with the pay parameters; the page reports through the "apusPay" bridge.
 */
public final class PayWebController extends WebHandler {
    static final String PAY_PAGE_ACTION = "web_pay";

    public PayWebController(Context context, Bundle params, PayCallBack listener) {
        super(context, null, params, listener);
    }

    @Override
    protected final String getUrl() {
        // Example: with base path /sdk/ and pay path pay/, the page path is /sdk/pay/web_pay.
        return Utility.buildUri(SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
                SdkInternalParams.getBasePath() + SdkInternalParams.getPayPath() + PAY_PAGE_ACTION, null).toString();
    }

    @Override
    protected final boolean isCacheEnabled() {
        return false;
    }

    @Override
    public final void validateUrl(String url) throws ValidationException {
        SdkInternalParams.validateUrl(url);
    }

    @Override
    protected final Object getJsInterface() {
        if (this.jsInterface == null) {
            this.jsInterface = new PayJavaScriptInterface(this, (PayCallBack) this.callback);
        }
        return this.jsInterface;
    }

    @Override
    protected final WebView getWebView() {
        if (this.webView == null) {
            // The page's script reaches the bridge under the name apusPay. getJsInterface returns
            // the cached bridge, so the web view and later callers share one instance.
            this.webView = new PayWebView(getContext(), "apusPay", getJsInterface(), new WebUrlClient());
        }
        return this.webView;
    }
}
