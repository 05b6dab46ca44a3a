/*
 * Renames the filtered callbacks for querying messages: onSuccess passes every parsed code
 * unchanged to onSuccessResponse, and onError passes failures to onErrorResponse.
 */
package com.lanvavik.sdk.im.responses.message;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.json.JSONObject;

public abstract class QueryMessageResponse extends BaseJsonResponseWithFilter {

    public QueryMessageResponse(Context context) {
        super(context);
    }
    
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle){
        onSuccessResponse(errorCode, errorMsg, jsonObject, extraBundle);
    }
    
    public void onError(Exception e){
        // Gets network errors, missing-field exceptions and anything thrown from
        // onSuccessResponse, since the base class catches them all.
        onErrorResponse(e);
    }

    public abstract void onSuccessResponse(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle);
    
    public abstract void onErrorResponse(Exception e);
    
}
