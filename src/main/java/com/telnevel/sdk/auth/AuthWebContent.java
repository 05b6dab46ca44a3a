/*
 * WebHandler for the auth login page. It builds the login URL from SdkInternalParams and lazily
 * creates a LoginWebView whose JavaScript interface is registered under "apusAuth". Each
 * navigation is validated before it loads. The page cannot be cancelled.
 */
package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.telnevel.sdk.exception.ValidationException;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.util.Utility;
import com.telnevel.sdk.web.WebHandler;

/**
 * @desc 授权WebView处理类
 *
 */
public final class AuthWebContent extends WebHandler {
		
	/**
	 * Passed to the JavaScript interface when that interface is created. Only the private
	 * four-argument constructor sets it, so instances from the public constructor hold null.
	 */
	private Lifecycle task;

	private Lifecycle getTask() {
		return task;
	}

	private void setTask(Lifecycle task) {
		this.task = task;
	}
	
	private AuthWebContent(Context context, Bundle params,
			AuthCallBack listener, Lifecycle task) {
		this(context, params, listener);
		this.task = task;
	}
	
	public AuthWebContent(Context context, Bundle params, AuthCallBack listener) {
		super(context, null, params, listener);
	}

	@Override
	protected final WebView getWebView() {
		// Created once and cached. The JavaScript interface it gets here is cached as well.
		if (webView == null) {
			webView = new LoginWebView(getContext(),
					"apusAuth", getJavaScriptInterface(),
					new AuthWebViewClient());
		}
		return webView;
	}

	@Override
	protected final boolean isCancelable() {
		return false;
	}

	@Override
	protected final String getHost() {
		return SdkInternalParams.getHost();
	}

	@Override
	protected final String getUrl() {
		Bundle params = new Bundle();
		StringBuilder builder = new StringBuilder();
		 return Utility .buildUri(
				 SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
				 builder.append(SdkInternalParams.getWebPath())
				 .append(SdkInternalParams.getAuthPath())
				 .append(SdkInternalParams.getLoginPath()).toString(),
				 params) .toString();
	}

	private static String buildWebUrl() {
		Bundle params = new Bundle();
		 return Utility .buildUri(
				 SdkInternalParams.getScheme(), SdkInternalParams.getHost(),
				 SdkInternalParams.getWebPath() + SdkInternalParams.getAuthPath() +
				 SdkInternalParams.getLoginPath(),
				 params) .toString();
	}

	private static String getApiBase() {
		return SdkInternalParams.getHost();
	}

	@Override
	public final void validateUrl(String url) throws ValidationException {
		SdkInternalParams.validateUrl(url);
	}

	@Override
	protected final Object getJavaScriptInterface() {
		// The interface captures task as it is at creation. Later changes to task do not reach an
		// interface that already exists.
		if (jsInterface == null) {
			jsInterface = new AuthJavaScriptInterface(this,
					(AuthCallBack) callback, this.task);

		}
		return jsInterface;
	}

	public final class AuthWebViewClient extends WebUrlClient{

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A URL that fails validation returns true, so the WebView does not load it. A valid
			// URL is left to the base client's decision.
			boolean res ;
			try {
				AuthWebContent.this.validateUrl(url);
				res = super.shouldOverrideUrlLoading(view, url);
			} catch (ValidationException e) {
				e.printStackTrace();
				res = true;
			}
			return res;
		}
	}

}
