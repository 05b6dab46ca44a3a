/*
 * Parses a registration reply more strictly than RegistrationReponse: any non-zero error_code
 * fails. A session key is then taken from the reply or from local storage, and the Set-Cookie
 * headers are parsed with it. The key is written to extraBundle as extra_sid, and the cookies go
 * to the inherited five-argument onSuccess. Every failure goes to onError.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.exception.NoCertificateException;
import com.lanvavik.sdk.im.exception.NoResponseCookieHeaderException;
import com.lanvavik.sdk.im.exception.ParseResponseException;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class ApusRegistrationResponse extends RegistrationReponse {

    /**
     * This class's own flag, set through the overriding setShouldReceiveCert; the parent's flag is
     * not read by this onResponse.
     */
    private boolean mReceiveCert = true;

    public ApusRegistrationResponse(Context context) {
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

                // Unlike the parent, which rejects only 40001 and 2, every non-zero code stops
                // here. For example, 40001 becomes a ParseResponseException rather than a
                // UNameOrPwdErrorException.
                if (errorCode != 0) {
                    throw new ParseResponseException(errorMsg);
                }

                String sid = null;
                if (mReceiveCert) {
                    // A missing data object or key field throws a JSONException, which also lands
                    // in onError.
                    sid = jsonObject.getJSONObject("data").getString("key");
                    if (TextUtils.isEmpty(sid)) {
                        throw new NoCertificateException("No cert returned");
                    } else {
                        extraBundle.putString("extra_sid", sid);
                    }
                }

                // Reached only when the flag is false. The stored identity is written to
                // extraBundle even if it is empty, just before the check below rejects it.
                if (sid == null) {
                    sid = SdkUtils.getCurrentIdentity(mContext);
                    extraBundle.putString("extra_sid", sid);
                }
                
                if (TextUtils.isEmpty(sid)) {
                    throw new NoCertificateException("No cert returned and no cert in local storage");
                }

                Map<String, String> cookies = SdkUtils.parseSetCookie(responseHeaders, sid);
                if (cookies == null) {
                    throw new NoResponseCookieHeaderException("no cookie returned in registeration");
                }

                onSuccess(errorCode, errorMsg, cookies, jsonObject, extraBundle);
            } catch (Exception e) {
                onError(e);
            }
        }
    }

}
