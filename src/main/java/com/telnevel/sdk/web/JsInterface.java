/*
 * Base object for a JavaScript bridge, holding the WebHandler and ICallBack passed in for
 * subclasses to use.
 */
package com.telnevel.sdk.web;

import com.telnevel.sdk.ICallBack;

/**
 * 支持自定义的JS到Android代码的桥梁.
 *
 */
public class JsInterface {
	protected ICallBack callback;
	protected WebHandler handler;

	protected String getLogTag() {
		return getClass().getSimpleName();
	}

	public JsInterface(final WebHandler handler, final ICallBack callback) {
		this.callback = callback;
		this.handler = handler;
	}
}
