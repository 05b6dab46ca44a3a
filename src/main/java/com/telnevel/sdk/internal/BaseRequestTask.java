package com.telnevel.sdk.internal;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.Action;
import com.telnevel.sdk.ICallBack;
import com.telnevel.sdk.SdkStatusCode;
import com.telnevel.sdk.util.HttpUtil;

/**
 * A request to the SDK server: subclasses name the url, add their parameters and turn a reply into
 * the callback. The request runs on its own thread; handleResult and onFailure are called there.
 */
public abstract class BaseRequestTask implements Action {

    protected abstract String getUrl();

    protected void addParams(Bundle params) {
    }

    protected boolean isPost() {
        return false;
    }

    protected abstract void handleResult(ICallBack callback);

    @Override
    public void execute(Context context, Bundle params, final ICallBack callback) {
        final Bundle requestParams = params != null ? params : new Bundle();
        addParams(requestParams);
        final String url = getUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isPost()) {
                        HttpUtil.doPost(url, requestParams);
                    } else {
                        HttpUtil.doGet(url, requestParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(e, SdkStatusCode.SERVER_ERROR, e.toString());
                    }
                    return;
                }
                handleResult(callback);
            }
        }).start();
    }
}
