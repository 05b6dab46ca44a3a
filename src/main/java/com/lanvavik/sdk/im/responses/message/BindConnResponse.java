/*
 * Adapts the filtered response for binding a connection: the inherited flow calls onSuccess and
 * onError, which forward to the subclass's onSuccessResponse and onErrorResponse.
 */
package com.lanvavik.sdk.im.responses.message;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.json.JSONObject;

public abstract class BindConnResponse extends BaseJsonResponseWithFilter {

    public BindConnResponse(Context context) {
        super(context);
    }
    
    /**
     * Receives every parsed error code, not only zero; a zero code marks the current account bound.
     */
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle){
        if (errorCode == 0) {
            // The account is marked bound before the subclass callback runs. If this call throws,
            // the base onResponse routes the exception to onError and onSuccessResponse is not
            // reached.
            new AccountApi(getContext()).onRegistrationIdBound();
        }
        onSuccessResponse(errorCode, errorMsg, jsonObject, extraBundle);
    }
    
    public void onError(Exception e){
        onErrorResponse(e);
    }

    public abstract void onSuccessResponse(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle);
    
    public abstract void onErrorResponse(Exception e);
    
}
