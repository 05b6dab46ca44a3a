/*
 * Handles a reply that fetches extra user info: it reads error_code and error_msg and forwards
 * every code to onSuccess. It skips the base filter's 40006 event and cookie session refresh. A
 * failed request, a missing field, or an exception thrown from onSuccess ends in onError.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class UserExtraInfoResponse extends BaseJsonResponseWithFilter {

    public UserExtraInfoResponse(Context context) {
        super(context);
    }

    @Override
    public void onResponse(boolean success, VolleyError error, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        if (!success) {
            onError(error);
        } else {
            try {
                int errorCode = jsonObject.getInt("error_code");
                String errorMsg = jsonObject.getString("error_msg");
                
                onSuccess(errorCode, errorMsg, jsonObject, extraBundle);
            } catch (Exception e) {
                onError(e);
            }
        }
    }

    public abstract void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle);

}
