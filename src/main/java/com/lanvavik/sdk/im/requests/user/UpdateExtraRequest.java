/*
 * Builds the form parameters for a POST to the user server host plus "user/updateextra", merging a
 * caller-supplied map of extra fields into the standard device, locale and country fields. The
 * request returns true from shouldUseCookie. getKVParams adds the extras after the fixed fields
 * but before timestamp and cr, and mirrors cr into the status object.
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
 * Request for updating the user's extra data
 * Request URL： baseUrl + URL
 *
 */
public final class UpdateExtraRequest extends UserBaseRequest {
    private static final String URL = "user/updateextra";

    private String androidId          = null;
    private String clientId           = null;
    private String sourceApp          = null;
    /**
     * Holds the caller's map by reference, and its entries are copied into the request map each
     * time getKVParams runs, so any changes made to it before then are sent.
     */
    private Map<String, String> extraParams = null;
    // Random token, sent as "cr" and also kept in the status object
    private String cr                 = null;

    @Override
    protected final boolean shouldUseCookie() {
        return true;
    }

    public UpdateExtraRequest(Context context,
                              String androidId,
                              String clientId,
                              String sourceApp,
                              Map<String, String> extraParams,
                              ResponseListener<ResponseObject> l,
                              Response.ErrorListener errorListener) {

        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + URL,
                l,
                errorListener);
        this.androidId           = androidId;
        this.clientId            = clientId;
        this.sourceApp           = sourceApp;
        this.extraParams         = extraParams;
    }

    private UpdateExtraRequest(Context context, int method, String url, ResponseListener<ResponseObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, url, listener, errorListener);
    }

    /**
     * Made once per instance from 16 random characters.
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

        map.put("client_id", clientId);
        map.put("android_id", androidId);
        map.put("source_app", sourceApp);

        if (Locale.getDefault() != null) {
            map.put("lang", Locale.getDefault().toString());
        }

        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");

        // Extras with keys such as "client_id" or "lang" overwrite the values just set, while
        // "timestamp" and "cr" are put afterward and always win. A null extraParams makes putAll
        // throw a NullPointerException.
        map.putAll(extraParams);

        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());

        getStatusObject().putString("cr", getCr());
        return map;
    }

}
