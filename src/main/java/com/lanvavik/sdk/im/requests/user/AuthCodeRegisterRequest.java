/*
 * Builds the form parameters for a POST that registers a user with an auth code at the user server
 * host plus "user/register", the same path the access-token request uses. The constructor resolves
 * the URL and stores the caller's values. getKVParams later assembles them with the locale, the
 * country code, a fixed client type and a lazily made cr, and records that cr in the status
 * object.
 */
package com.lanvavik.sdk.im.requests.user;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Request for registering with an auth code
 * Request URL： baseUrl + URL
 *
 */
public final class AuthCodeRegisterRequest extends UserBaseRequest {
    private static final String URL = "user/register";

    /**
     * Fixed at 2, while the other register requests send 3 for an access token and 1 for a user
     * name.
     */
    private int    userType   = 2;
    private String androidId  = null;
    private String clientId   = null;
    private String authCode   = null;
    private String sourceApp  = null;
    /**
     * The public constructor always overwrites this "0" default with its argument, even a null
     * one, so the key_need sent is the caller's value.
     */
    private String keyNeed    = "0";
    // Random token, sent as "cr" and also kept in the status object
    private String cr         = null;

    @Override
    protected final boolean shouldUseCookie() {
        return false;
    }

    public AuthCodeRegisterRequest(Context context,
                                   String androidId,
                                   String clientId,
                                   String authCode,
                                   String sourceApp,
                                   String keyNeed,
                                   ResponseListener<ResponseObject> l,
                                   Response.ErrorListener errorListener) {
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + URL,
                l,
                errorListener);
        this.androidId    = androidId;
        this.clientId    = clientId;
        this.authCode    = authCode;
        this.sourceApp   = sourceApp;
        this.keyNeed     = keyNeed;
    }

    /**
     * Ignores the method argument and always passes POST to the superclass.
     */
    private AuthCodeRegisterRequest(Context context, int method, String url, ResponseListener<ResponseObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, url, listener, errorListener);
    }

    private String getCr() {
        if (cr == null) {
            cr = SdkUtils.randomString(16);
        }

        return cr;
    }

    /**
     * getKVParams calls getCr twice, but getCr caches its value, so "cr" in the map equals the cr
     * put in the status object. Rebuilding the params reuses the same cr.
     */
    @Override
    protected final Map<String, String> getKVParams() {
        Map<String, String> map = new HashMap<String, String>();

        map.put("utype", String.valueOf(userType));
        map.put("auth_code", authCode);
        map.put("client_id", clientId);
        map.put("android_id", androidId);
        map.put("source_app", sourceApp);

        if (Locale.getDefault() != null) {
            map.put("lang", Locale.getDefault().toString());
        }

        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");

        map.put("key_need", keyNeed);

        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());

        getStatusObject().putString("cr", getCr());
        return map;
    }

}
