/*
 * Builds a WebView whose settings are fixed in the constructor: JavaScript, zoom and script-opened
 * windows on; cache and saved form data off; scroll bars hidden. It also exposes one bridge object
 * to page scripts under a given name. The chrome client always comes from the subclass factory;
 * the view client is the one passed in, or the factory's when that is null. BaseChromeClient opens
 * script-created windows in a child WebView that gets the same bridge, and tears it down on close.
 * BaseViewClient keeps every navigation inside the view it came from.
 */
package com.telnevel.sdk.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 封装WebView控件的行为，并使得子类更加关注WebViewClient及WebChromeClient的实现.
 * 
 */
public abstract class BaseWebView extends WebView {
	private String getClassName() {
		return getClass().getSimpleName();
	}

	public BaseWebView(final Context context, final String interfaceName, final Object object, final WebViewClient client) {
		super(context);
		WebSettings webSettings = this.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);

		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);

		webSettings.setBlockNetworkImage(false);
		webSettings.setDefaultTextEncodingName("utf-8");

		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Both factories run inside this constructor, before any subclass field initializer, so
		// they must work only from their arguments and not from subclass fields. The chrome client
		// gets the same name and object that addJavascriptInterface registers below, so it can
		// reuse them for child windows.
		setWebChromeClient(this.createChromeClient(interfaceName, object));
		// 使用外部自定义的WebViewClient
		if (client == null) {
			this.setWebViewClient(this.createViewClient());
		} else {
			this.setWebViewClient(client);
		}
		// 添加JavaScript对象
		this.addJavascriptInterface(object, interfaceName);

		// 不显示ScrollBar
		setScrollContainer(false);
		setScrollbarFadingEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setVisibility(View.VISIBLE);
	}

	protected abstract WebViewClient createViewClient();

	protected abstract WebChromeClient createChromeClient(String interfaceName, Object object);

	public final class BaseViewClient extends WebViewClient {
		private BaseWebView owner;



		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Loading the URL here and returning true keeps each link in this view instead of
			// letting the system hand it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
		}


		@Override
		public final void onLoadResource(final WebView view, final String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			// The inherited handler cancels the request, so a page with a certificate error does
			// not load.
			super.onReceivedSslError(view, handler, error);
		}
	}

	/**
	 * Tracks at most one child window in childView; a second onCreateWindow replaces the
	 * reference, so onCloseWindow then tears down only the newest child.
	 */
	public final class BaseChromeClient extends WebChromeClient {
		private BaseWebView host;
		private WebView childView = null;
		private String interfaceName;
		private Object bridge;

		public BaseChromeClient(final String interfaceName, final Object bridge) {
			this.interfaceName = interfaceName;
			this.bridge = bridge;
		}



		@Override
		public final boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
			// Confirming at once, with nothing shown, lets alert() return immediately; returning
			// true tells WebView the alert was handled.
			result.confirm();
			return true;
		}

		@Override
		public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public final void onCloseWindow(WebView window) {
			// The child is hidden, detached and destroyed in that order, then the field is cleared
			// so a repeated close does nothing.
			if (childView != null) {
				childView.setVisibility(View.GONE);
				BaseWebView.this.removeView(childView);
				childView.destroy();
				childView = null;
			}
		}

		/**
		 * 屏蔽控制台消息.
		 */
		@Override
		public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return true;
		}

		/**
		 * 在子WebView中打开新窗口，并为其注册同一个JavaScript对象.
		 */
		@SuppressLint("NewApi")
		@Override
		public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			childView = new WebView(view.getContext());
			view.addView(childView);
			WebSettings settings = childView.getSettings();
			settings.setJavaScriptEnabled(true);
			childView.setWebViewClient(new WebViewClient());
			childView.setWebChromeClient(this);
			// The transport in resultMsg is how WebView receives the new window: after setWebView
			// and sendToTarget it loads the popup's page into childView. The child uses this same
			// chrome client, so its own popups and close requests come back here.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childView);
			resultMsg.sendToTarget();
			childView.addJavascriptInterface(bridge, interfaceName);
			return true;
		}
	}
}
