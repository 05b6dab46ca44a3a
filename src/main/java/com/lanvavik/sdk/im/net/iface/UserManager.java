/*
 * Wraps the account calls of the IM service: registration through a social access token or a
 * server auth code, account registration and login, and reading or updating user info and extra
 * info. Each method builds one request from the caller's arguments plus the listeners from the
 * response object, adds it to the queue from GlobalRequestQueue and returns at once. The four
 * registration and login methods share a keyNeed rule: an empty value becomes "1", and "0" calls
 * setShouldReceiveCert(false) on the response object before the request is queued. Only the two
 * social registrations check an input locally; every other argument is sent as given.
 */
package com.lanvavik.sdk.im.net.iface;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.requests.user.AccessTokenRegisterRequest;
import com.lanvavik.sdk.im.requests.user.AuthCodeRegisterRequest;
import com.lanvavik.sdk.im.requests.user.GetExtraRequest;
import com.lanvavik.sdk.im.requests.user.GetInfoRequest;
import com.lanvavik.sdk.im.requests.user.LoginRequest;
import com.lanvavik.sdk.im.requests.user.RegisterRequest;
import com.lanvavik.sdk.im.requests.user.UpdateExtraRequest;
import com.lanvavik.sdk.im.requests.user.UpdateInfoRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;
import com.lanvavik.sdk.im.responses.user.ApusLoginResponse;
import com.lanvavik.sdk.im.responses.user.ApusRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.FacebookRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.GooglePlusRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.UpdateExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UpdateInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserInfoResponse;

import java.security.InvalidParameterException;
import java.util.Map;

public class UserManager {
    /**
     * Package-private Context passed to every request and to the queue lookup; it is set only by
     * the constructor.
     */
    Context mContext = null;

    public UserManager(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * An empty accessToken is reported through r.onError and the method returns before keyNeed is
     * touched or anything is queued; androidId, clientId and sourceApp are not checked.
     */
    public void registerViaFacebook(String androidId, String clientId, String accessToken, String sourceApp,
            String keyNeed, FacebookRegistrationResponse r) {
        if (TextUtils.isEmpty(accessToken)) {
            if (r != null) {
                r.onError(new InvalidParameterException("input params are invalid"));
            }

            return;
        }

        // An empty keyNeed defaults to "1", so the server sees "1" unless the caller passes
        // another value.
        if (TextUtils.isEmpty(keyNeed)) {
            keyNeed = "1";
        }

        // With keyNeed "0" the response object is told not to expect a certificate; this must be
        // set before the request is queued so the flag is in place when the reply is handled.
        if ("0".equals(keyNeed)) {
            if (r != null) {
                r.setShouldReceiveCert(false);
            }
        }

        // With r null, both listeners stay null and the registration is still sent, so its result
        // reaches no callback.
        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        AccessTokenRegisterRequest req = new AccessTokenRegisterRequest(mContext, androidId, clientId,
                accessToken, sourceApp, keyNeed, listener, errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    /**
     * Same flow as registerViaFacebook, with serverauthcode as the required value, sent through
     * AuthCodeRegisterRequest. For example, a null keyNeed becomes "1" and the certificate stays
     * expected, "0" turns it off, and "2" is sent as it is and leaves the flag untouched.
     */
    public void registerViaGooglePlus(String androidId, String clientId, String serverauthcode,
            String sourceApp, String keyNeed, GooglePlusRegistrationResponse r) {
        if (TextUtils.isEmpty(serverauthcode)) {
            if (r != null) {
                r.onError(new InvalidParameterException("input params are invalid"));
            }

            return;
        }

        if (TextUtils.isEmpty(keyNeed)) {
            keyNeed = "1";
        }

        // Only the exact string "0" clears the flag; nothing in this class ever sets it back to
        // true.
        if ("0".equals(keyNeed)) {
            if (r != null) {
                r.setShouldReceiveCert(false);
            }
        }

        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        AuthCodeRegisterRequest req = new AuthCodeRegisterRequest(mContext, androidId, clientId,
                serverauthcode, sourceApp, keyNeed, listener, errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    /**
     * Unlike the social registrations, no field is checked here; empty user name or password is passed
     * to the request as given.
     */
    public void registerViaApus(String androidId, String clientId, String sourceApp, String keyNeed,
            String userName, String password, String password2, String nickname,
            ApusRegistrationResponse r) {
        if (TextUtils.isEmpty(keyNeed)) {
            keyNeed = "1";
        }

        if ("0".equals(keyNeed)) {
            if (r != null) {
                r.setShouldReceiveCert(false);
            }
        }

        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        // password and password2 are both forwarded; they are not compared with each other here.
        RegisterRequest req = new RegisterRequest(mContext, androidId, clientId, sourceApp, keyNeed,
                userName, password, password2, nickname, listener, errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    public void loginViaApus(String androidId, String clientId, String sourceApp, String keyNeed,
            String userName, String password, ApusLoginResponse r) {
        // Same keyNeed defaulting as registration; login fields are not validated locally.
        if (TextUtils.isEmpty(keyNeed)) {
            keyNeed = "1";
        }

        if ("0".equals(keyNeed)) {
            if (r != null) {
                r.setShouldReceiveCert(false);
            }
        }

        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        // userName and password are sent as given, so an empty credential still produces a queued
        // login.
        LoginRequest req = new LoginRequest(mContext, androidId, clientId, sourceApp, keyNeed, userName,
                password, listener, errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    /**
     * No input checks; androidId, clientId and sourceApp go to the request unchanged.
     */
    public void getUserInfo(String androidId, String clientId, String sourceApp, UserInfoResponse r) {
        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        GetInfoRequest req = new GetInfoRequest(mContext, androidId, clientId, sourceApp, listener,
                errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    /**
     * Same unchecked flow as getUserInfo, sending a GetExtraRequest instead.
     */
    public void getUserExtraInfo(String androidId, String clientId, String sourceApp,
            UserExtraInfoResponse r) {
        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        GetExtraRequest req = new GetExtraRequest(mContext, androidId, clientId, sourceApp, listener,
                errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);

    }

    /**
     * infomap goes to UpdateInfoRequest as given, with no null or empty check here, so its entries
     * are whatever the caller put in.
     */
    public void updateUserInfo(String androidId, String clientId, String sourceApp,
            Map<String, String> infomap, UpdateInfoResponse r) {
        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        UpdateInfoRequest req = new UpdateInfoRequest(mContext, androidId, clientId, sourceApp, infomap,
                listener, errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }

    /**
     * Mirrors updateUserInfo for extra info; infomap is likewise passed on unchecked.
     */
    public void updateUserExtraInfo(String androidId, String clientId, String sourceApp,
            Map<String, String> infomap, UpdateExtraInfoResponse r) {
        ResponseListener<ResponseObject> listener = null;

        if (r != null) {
            listener = r.getResponseListener();
        }

        Response.ErrorListener errlistener = null;

        if (r != null) {
            errlistener = r.getErrorListener();
        }

        UpdateExtraRequest req = new UpdateExtraRequest(mContext, androidId, clientId, sourceApp, infomap,
                listener, errlistener);
        GlobalRequestQueue.getInstance(mContext).add(req);
    }
}
