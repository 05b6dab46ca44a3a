/*
 * Builds the form parameters for a POST that registers a user with an access token at the user
 * server host plus "user/register". The public constructor resolves the URL through ImSdkProp and
 * then keeps the caller's values. getKVParams turns those values, the default locale, the
 * configured country code and a per-instance random cr into a string map, and copies that cr into
 * the base class's status object.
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
 * Request for registering with an access token
 * Request URL： baseUrl + URL
 *
 */
public final class AccessTokenRegisterRequest extends UserBaseRequest {
    private static final String URL = "user/register";

    /**
     * Fixed at 3 and sent as the "utype" text "3".
     */
    private int    userType    = 3;
    private String androidId   = null;
    private String clientId    = null;
    private String accessToken = null;
    private String sourceApp   = null;
    private String keyNeed     = null;
    // Random token, sent as "cr" and also kept in the status object
    private String cr          = null;

    @Override
    protected final boolean shouldUseCookie() {
        return false;
    }

    public AccessTokenRegisterRequest(Context context,
                                      String androidId,
                                      String clientId,
                                      String accessToken,
                                      String sourceApp,
                                      String keyNeed,
                                      ResponseListener<ResponseObject> listener,
                                      Response.ErrorListener errorListener) {
        // Java requires the delegated call to come first, so the caller's values are assigned
        // after it and replace the null defaults.
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + URL,
                listener,
                errorListener);
        this.androidId    = androidId;
        this.clientId    = clientId;
        this.accessToken = accessToken;
        this.sourceApp   = sourceApp;
        this.keyNeed     = keyNeed;
    }

    private AccessTokenRegisterRequest(Context context, int method, String url, ResponseListener<ResponseObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, url, listener, errorListener);
    }

    /**
     * Creates the 16-character token once and returns it on every later call, so the map and the
     * status object get the same value.
     */
    private String getCr() {
        if (cr == null) {
            cr = SdkUtils.randomString(16);
        }

        return cr;
    }

    @Override
    protected final Map<String, String> getKVParams() {
        // HashMap accepts nulls, so a null constructor argument is sent as a key with a null
        // value.
        Map<String, String> map = new HashMap<String, String>();

        map.put("utype", String.valueOf(userType));
        map.put("access_token", accessToken);
        map.put("client_id", clientId);
        map.put("android_id", androidId);
        map.put("source_app", sourceApp);

        // Adds "lang" from the locale's toString, for example "en_US".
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
