/*
 * Shows toasts through a UI helper created once, when the class initializes, from the
 * GuruLibLoader configuration; string resources are resolved through the given context first.
 */
package unnamed;

import android.content.Context;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.openapi.AbstractGuruUiUtilities;

public final class ToastUtils {
	private static final AbstractGuruUiUtilities uiUtils = GuruLibLoader
			.getInstance().mGuruLibConfigParam.newInstanceGuruUiUtilities();

	public static void showToast(Context context, int resId) {
		uiUtils.showToast(context, context.getString(resId));
	}

	public static void showToast(Context context, String str) {
		uiUtils.showToast(context, str);
	}
}
