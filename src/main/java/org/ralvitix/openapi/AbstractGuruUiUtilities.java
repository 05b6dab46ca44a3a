/*
 * Shows messages as a short toast by default, and subclasses can override it to customize the
 * library's UI.
 */
package org.ralvitix.openapi;

import android.content.Context;
import android.widget.Toast;

/**
 * guru 框架提供的Ui统一实现的接口。
 * 主要允许子类Override来定制UI
 */
public abstract class AbstractGuruUiUtilities {
	/** 显示toast*/
	public void showToast(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

}
