package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.request.BaseParamsRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the friend-relation requests: signed form parameters sent to the relation server
 * (relation host + the Constants.RelationSystem path), with the fields every request carries.
 */
public abstract class RelationBaseRequest extends BaseParamsRequest {
    private final String reason;
    // Random token, sent as "cr" and also kept in the status object
    private String cr = null;

    /**
     * The request's own fields, added to the common ones.
     */
    protected abstract void putParams(Map<String, String> map);

    public RelationBaseRequest(Context context, String path, String reason,
                               ResponseListener<ResponseObject> listener,
                               Response.ErrorListener errorListener) {
        super(context, Request.Method.POST,
                ImSdkProp.getInstance(context).getRelationServerHost() + path,
                listener, errorListener);
        this.reason = reason;
    }

    @Override
    protected final boolean shouldUseCookie() {
        // The relations belong to the signed-in user.
        return true;
    }

    private String getCr() {
        if (cr == null) {
            cr = SdkUtils.randomString(16);
        }
        return cr;
    }

    @Override
    protected final Map<String, String> getKVParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("reason", reason);
        if (Locale.getDefault() != null) {
            map.put("lang", Locale.getDefault().toString());
        }
        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");
        putParams(map);
        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());
        getStatusObject().putString("cr", getCr());
        return map;
    }
}
