/*
 * Touch listener that focuses the touched view if it lacks focus, and returns false so the view
 * still handles the touch itself.
 */
package com.telnevel.sdk.web;

import android.view.MotionEvent;
import android.view.View;

final class FocusTouchListener implements View.OnTouchListener {
	private WebHandler owner;

	FocusTouchListener(final WebHandler owner) {
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent motionEvent) {
		if (!view.hasFocus()) {
			view.requestFocus();
		}
		return false;
	}
}
