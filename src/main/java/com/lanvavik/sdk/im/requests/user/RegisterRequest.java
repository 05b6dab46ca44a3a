/*
 * Builds the form parameters for a POST that registers a user with a user name and password at the
 * user server host plus "user/register". The constructor resolves the URL and stores the
 * identifiers, key_need, the user name, both passwords and the nickname. getKVParams puts them in
 * a string map with utype 1, the locale, the country code, a fixed client type, a timestamp and a
 * random cr, and writes that cr into the status object too.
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
 * Request for registering with user name and password
 * Request URL： baseUrl + URL
 *
 */
public final class RegisterRequest extends UserBaseRequest {
    private static final String URL = "user/register";

    private int    userType   = 1;
    private String androidId  = null;
    private String clientId   = null;
    private String sourceApp  = null;
    private String keyNeed    = null;
    private String userName   = null;
    private String password   = null;
    /**
     * Sent as "pwd2" next to "pwd", and nothing here compares the two.
     */
    private String password2  = null;
    private String nickname   = null;
    // Random token, sent as "cr" and also kept in the status object
    private String cr         = null;

    @Override
    protected final boolean shouldUseCookie() {
        return false;
    }

    public RegisterRequest(Context context,
                           String androidId,
                           String clientId,
                           String sourceApp,
                           String keyNeed,
                           String userName,
                           String password,
                           String password2,
                           String nickname,
                           ResponseListener<ResponseObject> l,
                           Response.ErrorListener errorListener) {
        // The delegated call resolves the URL from ImSdkProp before any field is set, so the URL
        // does not depend on the arguments below.
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + URL,
                l,
                errorListener);
        this.androidId = androidId;
        this.clientId   = clientId;
        this.sourceApp  = sourceApp;
        this.keyNeed    = keyNeed;
        this.userName   = userName;
        this.password   = password;
        this.password2  = password2;
        this.nickname   = nickname;
    }

    private RegisterRequest(Context context, int method, String url, ResponseListener<ResponseObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, url, listener, errorListener);
    }

    /**
     * The 16-character cr is generated on demand and reused, so the sent value and the stored one
     * are identical.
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
        // utype is the text "1", from String.valueOf(1).
        map.put("utype", String.valueOf(userType));
        map.put("client_id", clientId);
        map.put("android_id", androidId);
        map.put("source_app", sourceApp);

        if (Locale.getDefault() != null) {
            map.put("lang", Locale.getDefault().toString());
        }

        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");

        map.put("key_need", keyNeed);
        map.put("uname", userName);
        map.put("pwd", password);
        map.put("pwd2", password2);
        map.put("nickname", nickname);

        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());

        // Records the same cr in the base class's status object after the map is filled.
        getStatusObject().putString("cr", getCr());
        return map;
    }

}
