/*
 * Handles a registration or login reply. After rejecting two error codes it obtains a session key,
 * either from data.key in the reply or from the stored identity, records it in extraBundle under
 * extra_sid, and parses the Set-Cookie headers with that key. Subclasses receive the parsed
 * cookies through the five-argument onSuccess, and all failures, including missing fields and
 * absent cookies, go to onError. It bypasses the base filter's 40006 event and session refresh.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.exception.NoCertificateException;
import com.lanvavik.sdk.im.exception.NoResponseCookieHeaderException;
import com.lanvavik.sdk.im.exception.UNameOrPwdErrorException;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class RegistrationReponse extends BaseJsonResponseWithFilter {
    /**
     * When true the key must come from the reply; when false the stored identity is used.
     */
    private boolean mReceiveCert = true;

    public RegistrationReponse(Context context) {
        super(context);
    }
    
    public void setShouldReceiveCert(boolean receive) {
        mReceiveCert = receive;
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

                // Only 40001 and 2 are rejected here. Other non-zero codes continue, so a reply
                // with code 5, a data.key and cookies still reaches onSuccess with errorCode 5.
                if (errorCode == 40001) {
                    throw new UNameOrPwdErrorException(errorMsg);
                }

                if (errorCode == 2) {
                    throw new InvalidParamException(errorMsg);
                }

                String sid = null;
                if (mReceiveCert) {
                    sid = jsonObject.getJSONObject("data").getString("key");
                    if (TextUtils.isEmpty(sid)) {
                        throw new NoCertificateException("No cert returned");
                    } else {
                        extraBundle.putString("extra_sid", sid);
                    }
                }

                // sid is still null only when mReceiveCert is false, because a true flag either
                // set a non-empty key or threw.
                if (sid == null) {
                    sid = SdkUtils.getCurrentIdentity(mContext);
                    extraBundle.putString("extra_sid", sid);
                }
                
                if (TextUtils.isEmpty(sid)) {
                    throw new NoCertificateException("No cert returned and no cert in local storage");
                }

                Map<String, String> cookies = SdkUtils.parseSetCookie(responseHeaders, sid);
                // A null result from the cookie parser fails the whole registration, even when the
                // key was found.
                if (cookies == null) {
                    throw new NoResponseCookieHeaderException("no cookie returned in registeration");
                }

                onSuccess(errorCode, errorMsg, cookies, jsonObject, extraBundle);
            } catch (Exception e) {
                onError(e);
            }
        }
    }

    /**
     * Empty because this onResponse calls only the cookie-carrying overload.
     */
    @Override
    public void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject, Bundle extraBundle) {
    }
    
    public abstract void onSuccess(int errorCode, String errorMsg, Map<String, String> cookies,
            JSONObject jsonObject, Bundle extraBundle);

}
