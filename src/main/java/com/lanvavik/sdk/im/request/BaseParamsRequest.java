/*
 * Composes the body as form parameters from getKVParams followed by the common parameters from
 * ParamUtil, encoded with Volley's params encoding; that body is what the base class signs and may
 * compress. Cookie use is left to subclasses through shouldUseCookie.
 */
package com.lanvavik.sdk.im.request;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;
import com.lanvavik.sdk.im.util.ParamUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Request whose body is sent as url-encoded form parameters.
 */
public abstract class BaseParamsRequest extends BaseJsonRequestWithFilter {
    private static final String TAG = "Request";

    protected abstract Map<String, String> getKVParams();

    protected abstract boolean shouldUseCookie();

    public BaseParamsRequest(Context context, int method, String url,
                             ResponseListener<ResponseObject> listener,
                             Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        // getPostBodyContentType in the base delegates to getBodyContentType, so both report this
        // form type.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    protected boolean useCookie() {
        return shouldUseCookie();
    }

    @Override
    public byte[] composeJsonData() {
        Map<String, String> params = getKVParams();
        StringBuffer sb = new StringBuffer();
        if (params != null && params.size() > 0) {
            sb.append(encodeParameters(params, getParamsEncoding()));
        }

        // Each encoded pair ends in '&', so the common parameters follow directly; for {a="1",
        // b=null} the body starts with "a=1&" and b is left out.
        sb.append(ParamUtil.getInstance().getCommonParams(mContext));

        byte[] postParams = null;
        try {
            postParams = sb.toString().getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {

        }
        // Stays null if the encoding is unsupported.
        return postParams;
    }

    private String encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null value are skipped; keys and values are both URL-encoded, so
                // a space becomes '+'.
                if (entry.getValue() != null) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // Rethrown unchecked here, whereas composeJsonData returns null for the same failure.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }
}
