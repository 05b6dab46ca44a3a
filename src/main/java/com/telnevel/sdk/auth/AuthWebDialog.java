/*
 * WebDialog whose handler is a new AuthWebContent that receives the dialog's params and listener.
 */
package com.telnevel.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.web.WebDialog;
import com.telnevel.sdk.web.WebHandler;

/**
 * @desc 授权过程中的WebDialog,负责来生成一个AuthWebContent
 *
 */
public final class AuthWebDialog extends WebDialog {
	/**
	 * The dialog's content comes from createHandler, not from the constructor's task.
	 */
	private Lifecycle task;
	private AuthWebDialog(Context context, Bundle params, AuthCallBack listener,
			Lifecycle paramTask) {
		super(context, null, params, listener);
	}

	@Override
	protected final WebHandler createHandler(Context context,
			Bundle params, ICallBack listener) {
		// The listener must be an AuthCallBack or the cast throws. The handler is built without a
		// Lifecycle task.
		handler = new AuthWebContent(context, params,
				(AuthCallBack) listener);
		return handler;
	}
}
