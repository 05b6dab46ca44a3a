/*
 * Builds the form parameters for a POST that logs in with a user name and password at the user
 * server host plus "sdk/login", the only path here outside "user/". The constructor resolves the
 * URL and keeps the caller's values. getKVParams sends them as "uname" and "pwd" alongside the
 * shared device, locale and country fields, with utype 1 and a random cr that is also stored in
 * the status object.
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
 * 根据用户名和密码进行登陆
 *
 */
public final class LoginRequest extends UserBaseRequest {
    //Request URL： baseUrl + URL
    private static final String URL = "sdk/login";

    /**
     * Sent as "utype" "1", the same type the name-and-password register request uses.
     */
    private int    userType   = 1;
    private String androidId  = null;
    private String clientId   = null;
    private String sourceApp  = null;
    private String keyNeed    = null;
    private String userName   = null;
    private String password   = null;
    // Random token, sent as "cr" and also kept in the status object
    private String cr         = null;

    /**
     * No cookie is requested, as with the register requests.
     */
    @Override
    protected final boolean shouldUseCookie() {
        return false;
    }

    public LoginRequest(Context context,
                        String androidId,
                        String clientId,
                        String sourceApp,
                        String keyNeed,
                        String userName,
                        String password,
                        ResponseListener<ResponseObject> listener,
                        Response.ErrorListener errorListener) {
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + URL,
                listener,
                errorListener);
        this.androidId = androidId;
        this.clientId    = clientId;
        this.sourceApp   = sourceApp;
        this.keyNeed     = keyNeed;
        this.userName    = userName;
        this.password    = password;
    }

    private LoginRequest(Context context, int method, String url, ResponseListener<ResponseObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, url, listener, errorListener);
    }

    /**
     * Caches the 16-character random string, so both uses in getKVParams return one value.
     */
    private String getCr() {
        if (cr == null) {
            cr = SdkUtils.randomString(16);
        }

        return cr;
    }

    @Override
    protected final Map<String, String> getKVParams() {
        Map<String, String> map = new HashMap<String, String>();

        map.put("utype", String.valueOf(userType));
        map.put("client_id", clientId);
        map.put("android_id", androidId);
        map.put("source_app", sourceApp);

        if (Locale.getDefault() != null) {
            map.put("lang", Locale.getDefault().toString());
        }

        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");

        // A null keyNeed, userName or password is sent as a null-valued entry, since HashMap
        // allows null values.
        map.put("key_need", keyNeed);
        map.put("uname", userName);
        map.put("pwd", password);

        // initTimeStamp is called on each build of the params, while cr stays fixed after the
        // first build.
        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());

        getStatusObject().putString("cr", getCr());

        return map;
    }
}
