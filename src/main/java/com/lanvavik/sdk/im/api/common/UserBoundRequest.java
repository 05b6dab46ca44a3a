/*
 * Base Volley request for calls made on behalf of the signed-in account. It builds an
 * authentication Cookie header from the current account's session values and the body a subclass
 * supplies, and sends form-encoded bytes. A 200 reply, decompressed when Content-Encoding is set,
 * becomes a ResponseObject wrapping the JSON object. Subclasses provide getRequestBody and
 * getRequestHeaders, while Volley drives getHeaders, parseNetworkResponse and deliverResponse. A
 * per-request status Bundle gets the session id while the headers are built and is handed to the
 * listener with the parsed result.
 */
package com.lanvavik.sdk.im.api.common;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;
import com.lanvavik.sdk.im.util.UserAgentHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class UserBoundRequest extends Request<ResponseObject> {

    protected Context mContext = null;
    protected ResponseListener<ResponseObject> mListener = null;
    /**
     * Created once per request: getHeaders writes the session id into it, and deliverResponse
     * passes this same instance to the listener.
     */
    private Bundle mBundle = new Bundle();

    public static final String PROTOCOL_CHARSET = "UTF-8";
    private static final String TAG = "UserBoundRequest";

    public UserBoundRequest(Context context, int method, String url, UserBoundResponse response) {
        super(method, url, null);
        // Keeps the application context, so a queued request does not hold on to an Activity or
        // other short-lived context.
        mContext = context.getApplicationContext();
        // With a null response object, both listeners stay null, and results and errors reach no
        // callback.
        mListener = (response != null) ? response.getResponseListener() : null;
        if (response != null) {
            setErrorListener(response.getErrorListener());
        }
        // getConnectionTimeout is called from the constructor, so an override runs before the
        // subclass's own fields are set. DefaultRetryPolicy adds timeout times multiplier on each
        // retry: the first attempt waits 5000 ms and the single retry waits 10000 ms.
        setRetryPolicy(new DefaultRetryPolicy(getConnectionTimeout(), 1, 1.0F));
    }

    // The error listener field of Request is private, so it is set via reflection.
    private void setErrorListener(Response.ErrorListener errorListener) {
        // Sets the first field declared on Request whose type is Response.ErrorListener. If no
        // field matches or reflection throws, the exception is swallowed and the request keeps the
        // null listener passed to super.
        try {
            Field[] fs = Request.class.getDeclaredFields();
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    if (fs[i].getType() == Response.ErrorListener.class) {
                        fs[i].setAccessible(true);
                        fs[i].set(this, errorListener);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public int getConnectionTimeout() {
        return 5000 /* default socket connection timeout */;
    }

    @Override
    public String getPostBodyContentType() {
        // The legacy getPostBody pair and the current getBody pair resolve to the same content
        // type and bytes, so either Volley path sends identical data.
        return getBodyContentType();
    }

    @Override
    public String getBodyContentType() {
        // getParamsEncoding comes from Volley and defaults to UTF-8, the same charset as
        // PROTOCOL_CHARSET used to decode replies.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    public byte[] getBody() {
        return getRequestBody();
    }

    /**
     * Returns the session cookie, version and user agent headers plus the request's own headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        ApusAccountManager.Account ac = ApusAccountManager.Account.getCurrentAccount(mContext);
        String cookiesessionid = SdkUtils.getSid(ac);
        String identity = SdkUtils.getIdentity(ac);
        String random = SdkUtils.getRandom(ac);

        // All three session values must be non-empty; otherwise the headers are never built.
        if (TextUtils.isEmpty(cookiesessionid)
                || TextUtils.isEmpty(identity)
                || TextUtils.isEmpty(random)) {
            throw new SessionInvalidException(
                    "Can't find apus cookie ");
        }

        // getBody runs getRequestBody here and again when Volley writes the body, so a subclass's
        // getRequestBody is invoked more than once per attempt.
        String encoded = SdkUtils.buildAuthParams(identity, cookiesessionid, random, getBody());
        if (TextUtils.isEmpty(encoded)) {
            throw new SessionInvalidException(
                    "Compose cookie failed ");
        }

        Map<String, String> headers = new HashMap<String, String>();
        // Recorded before the headers are returned, so the listener later sees which session id
        // this request was sent with.
        getStatusObject().putString("status_key_session", cookiesessionid);
        headers.put("Cookie", encoded);
        headers.put("X-version", SdkUtils.buildAppInfo());
        headers.put("User-agent", UserAgentHelper.getUserAgent());

        // Applied last, so a subclass header with the same key replaces Cookie, X-version or
        // User-agent. getRequestHeaders is called twice here and may return null.
        if (getRequestHeaders() != null) {
            headers.putAll(getRequestHeaders());
        }

        return headers;
    }

    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    public String getEncodeingCharset() {
        return PROTOCOL_CHARSET;
    }

    @Override
    protected void deliverResponse(ResponseObject response) {
        onResponse(response, getStatusObject());
    }

    public void onResponse(ResponseObject response, Bundle status) {
        if (mListener != null) {
            mListener.onResponse(response, status);
        }
    }

    @Override
    protected Response<ResponseObject> parseNetworkResponse(NetworkResponse response) {
        // Any status other than 200 becomes a ServerError, including other 2xx codes such as 204.
        if (response.statusCode != 200) {
            return Response.error(new ServerError(response));
        }

        byte[] data = response.data;
        if (data == null) {
            return Response.error(new VolleyError("No content in response"));
        }

        try {
            // A non-empty Content-Encoding value selects the ZipManager for that name, and the
            // decompressed bytes, not the raw ones, are decoded as UTF-8.
            boolean isCompressed = (response.headers != null)
                    && !TextUtils.isEmpty(response.headers.get("Content-Encoding"));
            String jsonString;
            if (isCompressed) {
                String compress = response.headers.get("Content-Encoding");
                ZipManager manager = ZipManager.getInstance(compress);
                byte[] decompressed = manager.decompress(response.data);
                jsonString = new String(decompressed, getEncodeingCharset());
            } else {
                jsonString = new String(data, getEncodeingCharset());
            }

            // The reply must be a JSON object. A JSON array, malformed text or a failed
            // decompression lands in the catch below as a VolleyError wrapping the cause.
            JSONObject jsonObject = new JSONObject(jsonString);
            ResponseObject responseObject = new ResponseObject();
            responseObject.mJsonOject = jsonObject;
            responseObject.mResponseHeaders = GlobalRequestQueue.apacheHeaders(response);

            // No cache entry is passed, so Volley does not cache these replies.
            return Response.success(responseObject, null);
        } catch (Exception je) {
            return Response.error(new VolleyError(je));
        }
    }

    public Bundle getStatusObject() {
        return mBundle;
    }

    /**
     * Supplies the bytes that are sent as the body and are also passed to buildAuthParams in
     * getHeaders.
     */
    public abstract byte[] getRequestBody();

    /**
     * Extra headers merged over the defaults; null means none.
     */
    public abstract Map<String, String> getRequestHeaders();
}
