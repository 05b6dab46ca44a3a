package com.lanvavik.sdk.im.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the account screens: a support FragmentActivity with one loading dialog.
 */
public class SDKActivity extends FragmentActivity {
    private LoadingDialog mLoadingDialog;

    public void showLoading(String msg) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.setMsg(msg);
        DialogUtils.showDialog(mLoadingDialog);
    }

    public void dismissLoading() {
        DialogUtils.dismissDialog(mLoadingDialog);
    }
}
