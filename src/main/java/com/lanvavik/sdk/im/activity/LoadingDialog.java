/*
 * A full-screen progress dialog with a changeable text line, built from the loading_progress
 * layout and the dialog style.
 */
package com.lanvavik.sdk.im.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvavik.sdk.im.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        // Not cancelable by default, so back does not close it.
        this(context, false);
    }

    public LoadingDialog(Context context, boolean cancelable) {
        super(context, R.style.dialog);
        setContentView(R.layout.loading_progress);
        // Sets FLAG_ALT_FOCUSABLE_IM, which Android uses when deciding whether the window
        // interacts with the input method.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Outside touches never close it, even when cancelable is true.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(cancelable);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setMsg(String msg) {
        // R.id.content is looked up on each call; this works because the constructor has already
        // set the content view.
        TextView tv = (TextView) findViewById(R.id.content);
        tv.setText(msg);
    }

    public void setMsg(int resId) {
        TextView tv = (TextView) findViewById(R.id.content);
        tv.setText(resId);
    }
}
