/*
 * Handles a user-info reply. On code zero it parses the account from the JSON, attaches a random
 * key from extraBundle, and stores it as the current account before calling onSuccess. It skips
 * the base filter's 40006 event and cookie session refresh. An account that cannot be parsed, a
 * missing field, or an exception from onSuccess goes to onError.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.ParseResponseException;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class UserInfoResponse extends BaseJsonResponseWithFilter {
    public UserInfoResponse(Context context) {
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

                // A non-zero code goes to onSuccess as it is, for the caller to check.
                if (errorCode == 0) {
                    ApusAccountManager.Account account = ApusAccountManager.Account.parseAccount(mContext, jsonObject, null, 1);

                    // set random key
                    if(account != null && extraBundle.getString("cr")!=null){
                        account.mRandom = extraBundle.getString("cr");
                    }

                    if (account != null) {
                        // The account is saved before onSuccess, so the callback already sees it
                        // as the current account.
                        account.updateCurrentAccount(getContext());
                        onSuccess(errorCode, errorMsg, jsonObject, extraBundle);
                    } else {
                        // A null parse result becomes an error whose message includes the whole
                        // reply JSON.
                        onError(new ParseResponseException("error pasre account : " + jsonObject));
                    }
                } else {
                    onSuccess(errorCode, errorMsg, jsonObject, extraBundle);
                }

            } catch (Exception e) {
                onError(e);
            }
        }
    }

    @Override
    public abstract void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle);

}
