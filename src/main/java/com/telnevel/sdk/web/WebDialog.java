/*
 * Full-screen translucent dialog that hosts a WebHandler's page and forwards its own lifecycle to
 * it. The subclass factory supplies the handler, which setDialog links back to this dialog.
 * onCreate runs setup before showing getView. Attach and detach switch the handler's paused flag,
 * and back keys, dismiss and cancel are passed on to the handler.
 */
package com.telnevel.sdk.web;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telnevel.sdk.ICallBack;

public abstract class WebDialog extends Dialog {
	protected WebHandler handler;
	private boolean ready;

	private static int themeId = android.R.style.Theme_Translucent_NoTitleBar;

	public WebDialog(final Context context, final String url, final Bundle params, final ICallBack listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// createHandler runs from this constructor, before the subclass's field initializers, so
		// it can rely only on its arguments.
		this.handler = createHandler(context, params, listener);
		this.handler.setDialog(this);
	}

	private WebHandler getHandler() {
		return handler;
	}

	protected abstract WebHandler createHandler(Context context, Bundle params, ICallBack listener);

	private String getClassName() {
		return getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setup must come first: it creates the container that getView hands to setContentView.
		handler.setup();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		View decorView = window.getDecorView();
		decorView.setPadding(0, 0, 0, 0);
		window.setGravity(Gravity.CENTER);
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.setContentView(handler.getView());
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.handler.resume();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.handler.pause();
	}

	@Override
	public void dismiss() {
		handler.dismissProgress();
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The handler returns false for the back key, so returning true here consumes it; the
		// dialog closes only on a second press within two seconds.
		if (!handler.handleKeyDown(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		WebHandler.onStarted();
	}

	@Override
	public void cancel() { 
		// The handler's cancel reports the abort to the callback through fail, at most once.
		super.cancel();
		handler.cancel();
	}
}
