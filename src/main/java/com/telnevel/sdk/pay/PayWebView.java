/*
 * WebView for payment pages that fixes its clients. It supplies a BaseViewClient, and a
 * BaseChromeClient given the JavaScript interface name and callback. Both factory methods are
 * final, so no subclass can replace either client.
 */
package com.telnevel.sdk.pay;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.telnevel.sdk.web.BaseWebView;

public class PayWebView extends BaseWebView {

    @Override
    protected final WebViewClient createViewClient() {
        return new BaseViewClient();
    }

    @Override
    protected final WebChromeClient createChromeClient(String interfaceName, Object jsCallback) {
        return new BaseChromeClient(interfaceName, jsCallback);
    }

    public PayWebView(Context context, String interfaceName, Object jsCallback, WebViewClient viewClient) {
        super(context, interfaceName, jsCallback, viewClient);
    }
}
