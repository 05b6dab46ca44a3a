/*
 * Drives one web page shown in a dialog and reports its outcome to an ICallBack. The host calls
 * setDialog and then setup. setup builds a progress dialog and a container holding the
 * still-invisible WebView over a dim backdrop, then starts the load by GET, or by POST when
 * usePost is true. WebUrlClient shows and hides the progress dialog around page loads, reveals the
 * view when a page finishes, and turns load and SSL errors into fail. The finished flag lets fail
 * and cancel report to the callback only once; paused stops progress changes while the dialog is
 * detached.
 */
package com.telnevel.sdk.web;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telnevel.sdk.TelneVelException;
import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.R;
import com.telnevel.sdk.auth.Lifecycle;
import com.telnevel.sdk.exception.TelneVelCanceledException;
import com.telnevel.sdk.exception.ValidationException;
import com.telnevel.sdk.util.Utility;

import java.io.UnsupportedEncodingException;

public abstract class WebHandler {
	/**
	 * Semi-transparent black backdrop in ARGB form, alpha 0x77 out of 0xFF, set on the
	 * LinearLayout that holds the WebView.
	 */
	private static final int OVERLAY_COLOR = 0x77000000;
	/**
	 * Static, so it is shared by every WebHandler: a back press in one handler arms the
	 * second-press window for all of them until backHandler clears it.
	 */
	private static boolean backPressed = false;
	private Context context;
	public ICallBack callback;
	private Lifecycle lifecycle;
	protected boolean loaded;

	protected JsInterface jsInterface;
	protected ProgressDialog progressDialog;
	protected FrameLayout container;
	protected WebView webView;

	private boolean paused = false;
	/**
	 * Set by the first fail or finish(Bundle) that passes its guard; later calls then do nothing.
	 */
	private boolean finished = false;
	private String tag;

	private Bundle args;

	private Dialog dialog;

	public WebHandler(Context context, String url, Bundle params, ICallBack listener) {
		this.context = context;
		this.callback = listener;
		this.args = params;
		// With a non-null params, the same bundle kept as args goes to Utility.addCommonParameters
		// and later becomes the request parameters in setup.
		Utility.addCommonParameters(context, params != null ? params : new Bundle());
	}

	protected final ICallBack getCallback() {
		return this.callback;
	}

	public final Context getContext() {
		return this.context;
	}

	private String getClassName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Must run before getView, which returns the container created here; WebDialog.onCreate calls
	 * it just before setContentView.
	 */
	protected final void setup() {
		progressDialog = new ProgressDialog(this.context);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(context.getString(R.string.telnevel_loading));
		// Cancelling the spinner ends the whole page through cancel, reporting an abort to the
		// callback; touches outside it do not cancel it.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				cancel();
			}
		});

		container = new FrameLayout(context);

		LinearLayout webViewContainer = new LinearLayout(context);

		this.webView = this.getWebView();

		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		this.webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Hidden here; WebUrlClient.onPageFinished makes it visible.
		this.webView.setVisibility(View.INVISIBLE);
		// 禁止保存输入记录
		webSettings.setSaveFormData(false);
		// 有些时候将焦点移到 WebView 时，WebView 没有主动要求焦点， 此代码可以确保在 WebView 上调用 touch 事件时
		// WebView 主动要求焦点。
		this.webView.setFocusable(true);
		this.webView.setFocusableInTouchMode(true);
		this.webView.setOnTouchListener(new FocusTouchListener(this));
		// Add the views
		webViewContainer.addView(this.webView);
		webViewContainer.setBackgroundColor(OVERLAY_COLOR);

		container.addView(webViewContainer);

		if(usePost()) {
			String query = this.buildQuery(this.args);
			byte[] data = null;
			try {
				data = query.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String url = this.getUrl();
			this.webView.postUrl(url, data);
		}

		else {
			// GET appends the encoded parameters directly to getUrl().
			String url = this.getUrl() + Utility.buildParameters(args);
			this.webView.loadUrl(url);
		}
	}

	private void setupWebView() {
		LinearLayout webViewContainer = new LinearLayout(context);
		webView = createWebView();
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);

		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		webView.setVisibility(View.INVISIBLE);
		webSettings.setSaveFormData(false);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.setOnTouchListener(new FocusTouchListener(this));
		webViewContainer.addView(this.webView);

		webViewContainer.setBackgroundColor(OVERLAY_COLOR);

		container.addView(webViewContainer);
	}

	protected static void onStarted() {
	}

	public final void resume() {
		this.paused = false;
	}

	public final void pause() {
		this.paused = true;
	}

	public final void dismissProgress() {
		// While paused, meaning the dialog is detached from its window, the spinner is left alone.
		if (!this.paused && this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}

	public final boolean handleKeyDown(int keyCode) {
		// Returns true for every key except back, which WebDialog.onKeyDown then consumes; the
		// back key goes to handleBackPress instead.
		boolean propagate = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			propagate = false;
			handleBackPress();
		}

		return propagate;
	}

	private void handleBackPress() {
		// Two presses within two seconds close the page. For example, a press at 0 s shows the
		// toast and schedules the reset for 2 s. A press at 1.5 s finds backPressed still true, so
		// it cancels and dismisses; a press at 2.5 s starts over.
		if (!backPressed) {
			backPressed = true;

			Toast.makeText(context, context.getString(R.string.telnevel_press_back_again), Toast.LENGTH_SHORT).show();

			backHandler.sendEmptyMessageDelayed(0, 2 * 1000);
		}

		else {
			this.cancel();
			finish();
		}
	}

	public final void cancel() {
		// Reports a TelneVelCanceledException, which fail turns into callback.onAbort rather than
		// onFailure.
		this.fail(new TelneVelCanceledException());
	}

	private void finish(final Bundle bundle) {
		// Does nothing unless a lifecycle is set and the page has not already finished or failed.
		if (this.lifecycle != null && !this.finished) {
			this.finished = true;

			new Result(bundle, null);
			this.dismissProgress();
		}
	}

	protected final void fail(Throwable throwable) {
		// Only the first failure is reported; after it, further errors, cancels and finish(Bundle)
		// calls are ignored.
		if (!this.finished) {
			this.finished = true;

			// Other throwables are wrapped so onFailure always receives a TelneVelException, with
			// the code always -1.
			TelneVelException ex = throwable instanceof TelneVelException ? (TelneVelException) throwable : new TelneVelException(throwable);

			if (this.callback != null && throwable instanceof TelneVelCanceledException)
				this.callback.onAbort();
			else if (this.callback != null)
				this.callback.onFailure(ex, -1, ex.getMessage());
			new Result(null, ex);
			this.dismissProgress();
		}
	}

	protected void onReady() {
	} 

	protected WebView createWebView() {
		// Creates the WebView once and reuses it, so getWebView and setupWebView get the same
		// instance.
		if (this.webView == null) {
			this.webView = new WebView(context);
		}

		return this.webView;
	}

	public void validate(String str) throws ValidationException {
		validateUrl(str);
	}

	public abstract void validateUrl(String url) throws ValidationException;

	protected boolean usePost() {
		return false;
	}

	protected String getBaseUrl() {
		return getUrl();
	}

	/**
	 * The page to load.
	 */
	protected abstract String getUrl();

	protected String getHost() {
		return null;
	}

	protected boolean isCancelable() {
		return true;
	}

	protected boolean isCacheEnabled() {
		return true;
	}

	/**
	 * The view setup() shows; subclasses give one with their client and JavaScript bridge.
	 */
	protected WebView getWebView() {
		return createWebView();
	}

	protected Object getJsInterface() {
		return jsInterface;
	}

	protected Object getJavaScriptInterface() {
		return getJsInterface();
	}

	final void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Closes the page. The JavaScript bridge calls this on its own thread, so the hosting dialog is
	 * dismissed on the UI thread.
	 */
	public void close() {
		finish();
	}

	public void finish() {
		// Posting to the main looper lets any thread call this; the dialog is dismissed only if
		// setDialog was called and it is still showing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	private void setLifecycle(Lifecycle lifecycle) {
		this.lifecycle = lifecycle;
	}

	private Lifecycle getLifecycle() {
		return lifecycle;
	}

	private String buildUrl(Bundle params) {
		return getBaseUrl() + Utility.buildParameters(params);
	}

	/**
	 * Drops the first character of Utility.buildParameters' result to form the POST body; that
	 * result must be non-empty, since substring(1) throws on an empty string.
	 */
	protected String buildQuery(Bundle params) {
		return Utility.buildParameters(params).substring(1);
	}

	public final View getView() {
		return this.container;
	}

	// 两秒后重置返回键状态
	private Handler backHandler = new Handler() {
		// This Handler was built with the Looper of the thread that constructed the WebHandler, so
		// construction needs a thread with a Looper, such as the main thread. Clearing backPressed
		// ends the second-press window.
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			backPressed = false;
		}
	};

	public class WebUrlClient extends WebViewClient {
		private WebHandler owner;

		public WebUrlClient() {
			this.owner = WebHandler.this;
		}

		private String getClassName() {
			return getClass().getSimpleName();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The error details go into the exception message, which fail passes to onFailure as
			// the description.
			String message = "errorCode=" + errorCode + ", description=" + description + ",failingUrl=" + failingUrl;

			owner.fail(new TelneVelException(message));

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			// Cancelling the handler refuses the page with the certificate error before the
			// failure is reported.
			handler.cancel();

			owner.fail(new TelneVelException("ERROR_FAILED_SSL_HANDSHAKE,SslError=" + error));

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			if (!owner.paused && owner.progressDialog != null) {
				// Exceptions from show() are swallowed so a progress dialog problem does not stop
				// the page load.
				try {
					owner.progressDialog.show();
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (!owner.paused && owner.progressDialog != null) {
				try {
					owner.progressDialog.dismiss();
				} catch (Exception e) {
				}
			}

			// Clears the outer container's background and shows the WebView hidden in setup;
			// loaded records that at least one page has finished.
			owner.container.setBackgroundColor(Color.TRANSPARENT);
			owner.webView.setVisibility(View.VISIBLE);

			owner.loaded = true;
		}
	}

	public final class Result {
		private Bundle bundle;
		private Exception exception;
		private WebHandler handler;

		public Result(Bundle bundle, TelneVelException ex) {
		}

	}
}
