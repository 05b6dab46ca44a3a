/*
 * Command contract: it runs with a context and parameters and reports through a callback.
 */
package com.telnevel.sdk;

import android.content.Context;
import android.os.Bundle;

public interface Action {
	public void execute(Context context, Bundle params, ICallBack callback);
}
