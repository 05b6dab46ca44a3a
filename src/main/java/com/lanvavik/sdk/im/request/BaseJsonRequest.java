/*
 * Volley request base that composes a body once, optionally compresses it and adds signed session
 * headers. getBody takes the bytes from composeJsonData through getOriginBody and compresses them
 * with the ZipManager codec named by getZipType. getHeaders signs a body into a Cookie header and
 * records the session in a per-request Bundle read back through getStatusObject. Subclasses pick
 * cookie use, zip type, the obsolete-session credentials and extra headers through the abstract
 * hooks.
 */
package com.lanvavik.sdk.im.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.NoCertificateException;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.util.UserAgentHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BaseJsonRequest<T> extends Request<T> {

    protected abstract boolean useCookie();

    protected abstract String getZipType();

    protected abstract Map<String, String> getCustomizedHeaders();

    protected abstract String getObsoleteCookie();

    protected abstract String getObsoleteKey();

    protected abstract String getObsoleteRandom();

    private static final String TAG = "BaseJsonRequest";
    private static final String PROTOCOL_CHARSET = "UTF-8";

    private static final String PROTOCOL_CONTENT_TYPE =
            String.format(Locale.US, "application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * Shared by every request in the process; null or empty means bodies go uncompressed and no
     * encoding headers are added.
     */
    public static String sZipType = null;

    protected Context mContext = null;
    protected ResponseListener<T> mListener = null;

    private Bundle mBundle = new Bundle();

    public BaseJsonRequest(
            Context context,
            int method,
            String url,
            ResponseListener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        setShouldCache(false);
        mContext = context.getApplicationContext();
        mListener = listener;

        // Volley's DefaultRetryPolicy: a 5000 ms first attempt and one retry, whose timeout grows
        // by 5000 * 1.0 to 10000 ms.
        setRetryPolicy(new DefaultRetryPolicy(getConnectionTimeout(),
                1, 1.0F));
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * Called from the constructor, so an override runs before subclass fields are initialised and
     * must not depend on them.
     */
    public int getConnectionTimeout() {
        return 5000;
    }

    @Override
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {

        // getZipType is read on each call; the codec used here must match the Content-Encoding
        // that getHeaders sends for the same request.
        if (!TextUtils.isEmpty(getZipType())) {
            return ZipManager.getInstance(getZipType()).compress(getOriginBody());
        } else {
            return getOriginBody();
        }
    }

    // The body is signed before it is sent; composed once, so both see the same bytes even when
    // the parameters' time stamp moves on in between.
    private byte[] mComposedBody = null;

    public byte[] getOriginBody() {
        if (mComposedBody == null) {
            mComposedBody = composeJsonData();
        }
        return mComposedBody;
    }

    @Override
    public byte[] getPostBody() {
        // Post params are used as the POST body if needed.
        return getBody();
    }

    public String getEncodeingCharset() {

        return PROTOCOL_CHARSET;
    }

    public abstract byte[] composeJsonData();

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        if (useCookie()) {

            // A non-null obsolete cookie switches signing to the subclass's stored key and random
            // instead of the current account's.
            String sid = getObsoleteCookie();
            if (sid == null) {
                ApusAccountManager.Account account = ApusAccountManager.Account.getCurrentAccount(mContext);
                sid = SdkUtils.getSid(account);
                String key = SdkUtils.getIdentity(account);
                String random = SdkUtils.getRandom(account);
                if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(key)
                        || TextUtils.isEmpty(random)) {
                    // A missing sid, identity key or random means there is no usable session, so
                    // getHeaders throws rather than return headers without a Cookie.
                    throw new SessionInvalidException("Can't find apus cookie ");
                }
                // Signs the uncompressed composed body, the same cached bytes getOriginBody later
                // hands to getBody.
                String sauth = SdkUtils.buildAuthParams(key, sid, random, getOriginBody());
                if (TextUtils.isEmpty(sauth)) {
                    throw new SessionInvalidException("Compose cookie failed ");
                }
                // Recorded so the response listener can see which session the request used.
                getStatusObject().putString("status_key_session", sid);
                headers.put("Cookie", sauth);
            } else {
                if (getObsoleteKey() == null || getObsoleteRandom() == null) {
                    throw new NoCertificateException("Can't find extra sid for obsolete cookie");
                }

                // This branch computes the signature over getBody(), the bytes after any
                // compression.
                String sauth = SdkUtils.buildAuthParams(
                        getObsoleteKey(),
                        sid,
                        getObsoleteRandom(),
                        getBody());
                if (TextUtils.isEmpty(sauth)) {
                    throw new SessionInvalidException("Compose cookie failed ");
                }

                getStatusObject().putString("status_key_session", sid);
                headers.put("Cookie", sauth);
                // Lets the listener tell this credential path apart from the current-account one.
                getStatusObject().putBoolean("status_key_use_obsolete_cookie", true);
            }

            headers.put("X-version", SdkUtils.buildAppInfo());
            headers.put("User-Agent", UserAgentHelper.getUserAgent());
        } else {
            headers.put("User-Agent", UserAgentHelper.getUserAgent());
            headers.put("X-version", SdkUtils.buildAppInfo());
        }

        if (!TextUtils.isEmpty(getZipType())) {

            // Content-Encoding tells the server which codec getBody applied; the response side
            // reads the same header name to pick its decompressor.
            headers.put("Accept-Encoding", ZipManager.getAllZipType());
            headers.put("Content-Encoding", getZipType());
        }

        if (this.getCustomizedHeaders() != null) {
            // Added last, so a customized header replaces any same-named one set above, Cookie
            // included.
            headers.putAll(this.getCustomizedHeaders());

        }


        return headers;
    }

    /**
     * One Bundle per request, written while headers are built and passed to the listener with the
     * response.
     */
    public Bundle getStatusObject() {
        return mBundle;
    }
}
