/*
 * Volley request base that signs with the current account's session, takes its zip type from the
 * shared BaseJsonRequest.sZipType and turns an HTTP 200 body into a ResponseObject.
 * parseNetworkResponse decompresses by the response's Content-Encoding, decodes with the request's
 * charset and parses a JSONObject. deliverResponse then hands that object, together with the
 * status Bundle filled while headers were built, to the registered listener.
 */
package com.lanvavik.sdk.im.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseJsonRequestWithFilter extends BaseJsonRequest<ResponseObject>
        implements ResponseListener<ResponseObject> {
    private static final String TAG = "BaseJsonRequestWithFilter";

    protected long mTimestamp = -1;

    public BaseJsonRequestWithFilter(Context context, int method, String url,
                                     ResponseListener<ResponseObject> listener,
                                     Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
    }

    protected long initTimeStamp() {
        // Set on the first call and reused afterwards, so every later caller within this request
        // sees one time stamp; -1 marks it unset.
        if (mTimestamp < 0) {
            mTimestamp = System.currentTimeMillis();
        }
        return mTimestamp;
    }

    @Override
    protected boolean useCookie() {
        return true;
    }

    @Override
    protected String getObsoleteCookie() {
        return null;
    }

    @Override
    protected void deliverResponse(ResponseObject response) {
        onResponse(response, getStatusObject());
    }

    @Override
    protected String getObsoleteKey() {
        return null;
    }

    @Override
    protected String getObsoleteRandom() {
        return null;
    }

    @Override
    protected Map<String, String> getCustomizedHeaders() {
        return null;
    }

    @Override
    protected String getZipType() {
        return BaseJsonRequest.sZipType;
    }

    @Override
    protected Response<ResponseObject> parseNetworkResponse(NetworkResponse response) {

        // Any status other than 200, other 2xx codes included, is reported as a ServerError
        // without reading the body.
        if (response.statusCode != HttpURLConnection.HTTP_OK) {
            return Response.error(new ServerError(response));
        }

        byte[] data = response.data;

        if (data == null) {
            return Response.error(new VolleyError("No content in response"));
        }

        try {
            String json;
            if (response.headers != null && !TextUtils
                    .isEmpty(response.headers.get("Content-Encoding"))) {

                // The response's own Content-Encoding, not this request's zip type, chooses the
                // decompressor.
                json = new String(
                        ZipManager.getInstance(response.headers.get("Content-Encoding"))
                                .decompress(response.data),
                        getEncodeingCharset()
                );
            } else {
                json = new String(data, getEncodeingCharset());
            }

            JSONObject obj = new JSONObject(json);

            ResponseObject ret = new ResponseObject();
            ret.mJsonOject = obj;
            ret.mResponseHeaders = GlobalRequestQueue.apacheHeaders(response);
            // A null cache entry, in line with caching being turned off in the base constructor.
            return Response.success(ret, null);
        } catch (Exception je) {
            // Any exception from charset decoding, decompression or JSON parsing ends as one
            // VolleyError wrapping the cause.
            return Response.error(new VolleyError(je));
        }
    }

    @Override
    public void onResponse(ResponseObject response, Bundle bundle) {
        // With no listener registered the response is dropped.
        if (this.mListener != null) {
            this.mListener.onResponse(response, bundle);
        }
    }

}
