/*
 * Receives the result of a push-connection bind request sent by BindTask and passes it on to the
 * caller's callback. A status code of 0 counts as success: the registration id held by the task's
 * adapter is stored locally again, and the reply's "data" field is handed to the callback. Any
 * other status, or a transport error, is reported as a failure with code -1.
 */
package com.telnevel.sdk.push.wasp;

import android.content.Context;
import android.os.Bundle;

import com.telnevel.sdk.RequestCallBack;
import com.telnevel.sdk.RequestResult;
import com.telnevel.sdk.util.Utility;
import com.wasp.sdk.push.PushSdkManager;
import com.wasp.sdk.push.mgr.PushGcmConnectionManager;
import com.wasp.sdk.push.response.PushBindResponse;

import org.json.JSONObject;

/**
 * Handler for binding response
 */

final class BindResponseHandler extends PushBindResponse {
    private BindTask task;
    private final RequestCallBack callBack;

    BindResponseHandler(BindTask task, Context context, RequestCallBack callBack) {
        super(context);
        this.task = task;
        this.callBack = callBack;
    }

    @Override
    public final void onSuccessResponse(int statusCode, String responseText, JSONObject jsonObject,
            Bundle extraInfo) {
        if (statusCode == 0) {
            // Stores the id under the current build, so that a later bindPushConnection reads it
            // back locally and BindTask can skip the remote fetch.
            PushGcmConnectionManager.storeRegistrationIdLocal(mContext, task.adapter.registrationId,
                    PushSdkManager.getConfig().getBuild());
            callBack.onSuccess(new RequestResult(statusCode, responseText, Utility
                    .getJSonFieldString(jsonObject, "data")));

        } else {
            callBack.onFailure(null, -1, "Failed to bind push connection.");
        }
    }

    @Override
    public final void onErrorResponse(Exception error) {
        callBack.onFailure(error, -1, "Failed to bind push connection.");
    }
}
