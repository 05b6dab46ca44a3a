/*
 * Web view for the login page. Both client factories are final, returning the base view client and
 * a chrome client built from the JavaScript interface name and object.
 */
package com.telnevel.sdk.auth;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.telnevel.sdk.web.BaseWebView;

public class LoginWebView extends BaseWebView {

    @Override
    protected final WebViewClient createViewClient() {
        return new BaseViewClient();
    }

    @Override
    protected final WebChromeClient createChromeClient(String name, Object jsInterface) {
        return new BaseChromeClient(name, jsInterface);
    }

    public LoginWebView(Context context, String name, Object jsInterface, WebViewClient webviewClient) {
        super(context, name, jsInterface, webviewClient);
    }
}
