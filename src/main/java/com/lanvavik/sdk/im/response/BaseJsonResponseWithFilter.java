/*
 * Turns a raw outcome into onSuccess or onError calls after applying checks that most endpoints
 * share. It registers itself as the integrator, so the Volley listeners inherited from
 * BaseJsonResponse land in onResponse. A successful reply is read for error_code and error_msg,
 * and a 40006 code raises the global session-timeout event. A newer server time in the Set-Cookie
 * headers refreshes the stored account session before the subclass sees the result.
 */
package com.lanvavik.sdk.im.response;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.GlobalEventNotificationApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class BaseJsonResponseWithFilter extends BaseJsonResponse implements ResponseIntegrator{

    public BaseJsonResponseWithFilter(Context context) {
        super(context);
        // Without this the inherited listeners would have no receiver and every outcome would be
        // dropped.
        setIntegrator(this);
    }

    public Context getContext() {
            return mContext;
    }
    
    @Override
    public void onResponse(boolean success, VolleyError error, JSONObject jsonObject,
            Header[] responseHeaders, Bundle extraBundle) {
        if (!success) {
            onError(error);
        } else {
            // Any exception from here on ends in onError instead of onSuccess. That includes a
            // missing error_code or error_msg field and anything thrown by the subclass's own
            // onSuccess.
            try {               
                int errorCode = jsonObject.getInt("error_code");
                String errorMsg = jsonObject.getString("error_msg");
                if(errorCode == 40006){
                    // Bundle.getBoolean returns false for an absent key, so the event is sent
                    // unless the request marked itself as sent with an obsolete cookie.
                    if(!extraBundle.getBoolean("status_key_use_obsolete_cookie")){
                        GlobalEventNotificationApi.sendNotification(mContext, 
                                GlobalEventNotificationApi.EVENT_TYPE_SERVER_SESSION_TIMEOUT, extraBundle);
                    }
                }
                
                //try updating session
                String sid = SdkUtils.getCurrentIdentity(mContext);
                if (!TextUtils.isEmpty(sid)) {
                    Map<String, String> cookies = SdkUtils.parseSetCookie(responseHeaders, sid);
                    if (cookies != null) {
                        String serverTimeStr = cookies.get("servertime");
                        // A missing or non-numeric servertime leaves -1. Example: servertime
                        // "1500" against a stored mServerTime of 1200 enables the session with
                        // that time and the psu cookie; "1000" leaves it unchanged.
                        long serverTime = -1;
                        try {
                            serverTime = Long.parseLong(serverTimeStr);
                        } catch (Exception e) {
                        }
                        ApusAccountManager.Account account = ApusAccountManager.Account.getCurrentAccount(mContext);
                        if (account != null && serverTime > account.mServerTime) {
                            account.enableSession(mContext, serverTimeStr, cookies.get("psu"));
                        }
                    }
                }

                // Every parsed code reaches onSuccess, zero or not, after the session work above.
                onSuccess(errorCode, errorMsg, jsonObject, extraBundle);
            } catch (Exception e) {
                onError(e);
            }
        }
    }
    
    public abstract void onSuccess(int errorCode, String errorMsg, JSONObject jsonObject,
            Bundle extraBundle);
    
}
