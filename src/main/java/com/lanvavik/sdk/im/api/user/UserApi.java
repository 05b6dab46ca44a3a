/*
 * Wraps the SDK's user-account network calls. Each public method passes its arguments to a
 * UserManager built from the same Context, adding device and configuration values where needed,
 * and the result comes back through the given response object. The four info methods first pass
 * through checkSDK, which reports an error to the response and stops when SdkManager has no
 * configuration. The registration and login methods forward without that check. Four nested
 * abstract response classes turn a successful registration or login reply into an account object,
 * attach a random value and an identity to it, and hand it to onResponseSuccess.
 */
package com.lanvavik.sdk.im.api.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.IConfiguration;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.common.UserBoundImagePoster;
import com.lanvavik.sdk.im.exception.ParseResponseException;
import com.lanvavik.sdk.im.net.iface.UserManager;
import com.lanvavik.sdk.im.response.BaseJsonResponse;
import com.lanvavik.sdk.im.responses.user.ApusLoginResponse;
import com.lanvavik.sdk.im.responses.user.ApusRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.FacebookRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.GooglePlusRegistrationResponse;
import com.lanvavik.sdk.im.responses.user.UpdateExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UpdateInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserInfoResponse;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * user infos related api.
 *
 */
public class UserApi {
    /**
     * Created once in the constructor and shared by every request method; it is built from the
     * Context given to this class.
     */
    private UserManager mUserMgr;
    /**
     * Used to read the device's ANDROID_ID and to build the properties lookup and the avatar
     * poster; LoginFragment passes the application context here.
     */
    private Context mContext;

    public UserApi(Context context) {
        this.mContext = context;
        this.mUserMgr = new UserManager(this.mContext);
    }

    /**
     * Forwards to UserManager unchanged with no configuration check, so the caller supplies
     * sourceApp itself, as LoginFragment does from SdkManager's configuration.
     */
    public void registerViaFacebook(String androidId, String clientId, String fbToken,
            String sourceApp, String keyNeed, final FacebookRegisterResponseWrapper callback) {
        mUserMgr.registerViaFacebook(androidId, clientId, fbToken, sourceApp, keyNeed,
                callback);
    }

    /**
     * Same forwarding as the Facebook path, for a Google token; the callback's onSuccess tags the
     * parsed account with the Google user type.
     */
    public void registerViaGooglePuls(String androidId, String clientId, String gplusToken,
            String sourceApp, String keyNeed, final GooglePlusRegisterResponseWrapper callback) {
        mUserMgr.registerViaGooglePlus(androidId, clientId, gplusToken, sourceApp, keyNeed,
                callback);
    }

    /**
     * Forwards the user-name registration form unchanged, both password fields included; this
     * method does not compare password and password2.
     */
    public void registerViaApus(String androidId, String clientId, String sourceApp,
                                String keyNeed, String userName, String password,
                                String password2, String nickname, ApusRegisterResponseWrapper callback) {
        mUserMgr.registerViaApus(androidId, clientId, sourceApp, keyNeed, userName, password,
                password2, nickname, callback);
    }

    /**
     * Forwards the credentials unchanged; the ApusLoginResponseWrapper callback parses the
     * returned account with the official user type.
     */
    public void loginViaApus(String androidId, String clientId,
                             String sourceApp, String keyNeed, String userName, String password, ApusLoginResponseWrapper callback) {
        mUserMgr.loginViaApus(androidId, clientId, sourceApp, keyNeed, userName,
                password, callback);
    }

    /**
     * If the SDK has no configuration, checkSDK reports the error to the callback and no request
     * is sent. Otherwise the request carries this device's ANDROID_ID and the configured client id
     * and source app.
     */
    public void getUserInfo(UserInfoResponse callback) {
        if (checkSDK(callback)) {
            // Read on every call rather than cached; the same lookup repeats in each info method
            // below.
            String androidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            mUserMgr.getUserInfo(androidId, SdkManager.getConfig().getClientId(),
                    SdkManager.getConfig().getSourceApp(), callback);
        }
    }

    /**
     * Same gate and identifying values as getUserInfo, sent to UserManager's extra-info call.
     */
    public void getUserExtraInfo(UserExtraInfoResponse response) {
        if (checkSDK(response)) {
            String androidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            mUserMgr.getUserExtraInfo(androidId, SdkManager.getConfig().getClientId(),
                    SdkManager.getConfig().getSourceApp(), response);
        }
    }

    /**
     * The map's key/value pairs go to UserManager as given; nothing here checks which keys are
     * accepted.
     */
    public void updateUserInfo(Map<String, String> map, UpdateInfoResponse response) {
        if (checkSDK(response)) {
            String androidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            mUserMgr.updateUserInfo(androidId, SdkManager.getConfig().getClientId(),
                    SdkManager.getConfig().getSourceApp(), map, response);
        }
    }

    /**
     * Same pattern as updateUserInfo, aimed at the extra-info update call.
     */
    public void updateUserExtraInfo(Map<String, String> map, UpdateExtraInfoResponse response) {
        if (checkSDK(response)) {
            String androidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            mUserMgr.updateUserExtraInfo(androidId, SdkManager.getConfig().getClientId(),
                    SdkManager.getConfig().getSourceApp(), map, response);
        }
    }

    /**
     * Runs synchronously on the caller's thread and returns whatever the poster returns. Unlike
     * the info methods it does not use checkSDK, so a missing configuration or an empty path
     * yields null instead of an error.
     */
    public byte[] uploadAvatar(String filepath) throws Exception {
        IConfiguration config = SdkManager.getConfig();
        if (config != null && !TextUtils.isEmpty(filepath)) {
            File file = new File(filepath);
            // The limit is 4 * 1024 * 1024 = 4,194,304 bytes and is exclusive: a file of exactly
            // 4,194,304 bytes is rejected, while one of 4,194,303 bytes is sent.
            if (file.exists() && file.length() < 4 * 1024 * 1024) {
                String androidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
                // The upload URL is the user server host followed directly by the upload_path
                // property, with no separator added between them.
                String path = ImSdkProp.getInstance(mContext).getUserServerHost() + ImSdkProp.getInstance(mContext).get("upload_path");
                String mccCountryCode = config.getMccCountryCode();
                String sourceApp = config.getSourceApp();
                // Stays empty when there is no default locale; otherwise Locale.toString() gives a
                // form such as en_US.
                String language = "";
                if (Locale.getDefault() != null) {
                    language = Locale.getDefault().toString();
                }

                // The version code is sent as its decimal string, so 42 becomes "42".
                return new UserBoundImagePoster(mContext).uploadSingleFile(path, config.getAppId(),
                        androidId, config.getClientId(), language, String.valueOf(config.getVersionCode()),
                        mccCountryCode, sourceApp, filepath);
            }

            // Reached for both a missing file and an oversize one, with the same message for each.
            throw new Exception("file does not exist or size > 4M");
        } else {
            return null;
        }
    }

    /**
     * check SDK is ready to use.
     *
     * @return true if ready.
     */
    private boolean checkSDK(BaseJsonResponse response) {
        // A null configuration means the SDK was not initialized, so the response gets onError and
        // the calling method skips its request. A null response just yields false.
        if (SdkManager.getConfig() == null) {
            if (response != null) {
                response.onError(new Exception("SDK is not initialized"));
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Subclasses implement onResponseSuccess instead of onSuccess, and they receive a non-null
     * account only when statusCode is 0.
     */
    public static abstract class FacebookRegisterResponseWrapper extends FacebookRegistrationResponse {
        public FacebookRegisterResponseWrapper(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(int statusCode, String message, Map<String, String> header,
                JSONObject jsonData, Bundle extraBundle) {

            // Only status 0 is parsed. Any other status goes straight to onResponseSuccess with a
            // null account, so implementers must check the state before using the account.
            if (statusCode == 0) {
                ApusAccountManager.Account account = ApusAccountManager.Account.parseAccount(
                        mContext, jsonData, header, Constants.UTYPE_FACEBOOK);

                // extraBundle is read without a null check, so it must be non-null on the success
                // path; the cr value, when present, is kept on the account as mRandom.
                if (account != null && extraBundle.getString("cr") != null) {
                    account.mRandom = extraBundle.getString("cr");
                }

                if (account == null) {
                    // A parse failure goes to onError, not onResponseSuccess, so the subclass
                    // learns of it only there.
                    onError(new ParseResponseException("error pasre account : " + jsonData));
                } else {
                    // The identity comes from extra_sid when present, otherwise from the currently
                    // stored account; if neither has one, mIdentity ends up null.
                    String currentIdentity = extraBundle.getString("extra_sid");
                    if (null == currentIdentity) {
                        ApusAccountManager.Account old = ApusAccountManager.Account.getCurrentAccount(mContext);
                        if (null != old && null != old.mIdentity) {
                            currentIdentity = old.mIdentity;
                        }
                    }
                    account.mIdentity = currentIdentity;
                    // The account is never null here, which lets callers persist it directly when
                    // state is 0.
                    onResponseSuccess(statusCode, message, account, jsonData, extraBundle);
                }
            } else {
                onResponseSuccess(statusCode, message, null, jsonData, extraBundle);
            }
        }

        public abstract void onResponseSuccess(int state, String message,
                                               ApusAccountManager.Account account, JSONObject jsonData, Bundle extraBundle);
    }

    /**
     * Same flow as the Facebook wrapper, with the parsed account tagged as a Google user.
     */
    public static abstract class GooglePlusRegisterResponseWrapper extends
            GooglePlusRegistrationResponse {
        public GooglePlusRegisterResponseWrapper(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(int statusCode, String message, Map<String, String> header,
                              JSONObject jsonData, Bundle extraBundle) {
            if (statusCode == 0) {
                ApusAccountManager.Account account = ApusAccountManager.Account.parseAccount(
                        mContext, jsonData, header, Constants.UTYPE_GOOGLE);

                if (account != null && extraBundle.getString("cr") != null) {
                    account.mRandom = extraBundle.getString("cr");
                }

                if (account == null) {
                    onError(new ParseResponseException("error pasre account : " + jsonData));
                } else {
                    // Without extra_sid, the identity already stored for the current account on
                    // this device is carried over to the new account.
                    String currentIdentity = extraBundle.getString("extra_sid");
                    if (null == currentIdentity) {
                        ApusAccountManager.Account old = ApusAccountManager.Account.getCurrentAccount(mContext);
                        if (null != old && null != old.mIdentity) {
                            currentIdentity = old.mIdentity;
                        }
                    }
                    account.mIdentity = currentIdentity;
                    onResponseSuccess(statusCode, message, account, jsonData, extraBundle);
                }
            } else {
                // On a non-zero status nothing is parsed and onError is not called; the status and
                // message reach the subclass with a null account.
                onResponseSuccess(statusCode, message, null, jsonData, extraBundle);
            }
        }

        public abstract void onResponseSuccess(int state, String message,
                                               ApusAccountManager.Account account, JSONObject jsonData, Bundle extraBundle);
    }


    /**
     * Same flow as the other wrappers for user-name registration, parsed with the official user
     * type.
     */
    public static abstract class ApusRegisterResponseWrapper extends
            ApusRegistrationResponse {
        public ApusRegisterResponseWrapper(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(int statusCode, String message, Map<String, String> header,
                              JSONObject jsonData, Bundle extraBundle) {
            if (statusCode == 0) {
                ApusAccountManager.Account account = ApusAccountManager.Account.parseAccount(
                        mContext, jsonData, header, Constants.UTYPE_OFFICIAL);

                if (account != null && extraBundle.getString("cr") != null) {
                    account.mRandom = extraBundle.getString("cr");
                }

                if (account == null) {
                    onError(new ParseResponseException("error pasre account : " + jsonData));
                } else {
                    String currentIdentity = extraBundle.getString("extra_sid");
                    if (null == currentIdentity) {
                        ApusAccountManager.Account old = ApusAccountManager.Account.getCurrentAccount(mContext);
                        if (null != old && null != old.mIdentity) {
                            currentIdentity = old.mIdentity;
                        }
                    }
                    account.mIdentity = currentIdentity;
                    onResponseSuccess(statusCode, message, account, jsonData, extraBundle);
                }
            } else {
                onResponseSuccess(statusCode, message, null, jsonData, extraBundle);
            }
        }

        public abstract void onResponseSuccess(int state, String message,
                                               ApusAccountManager.Account account, JSONObject jsonData, Bundle extraBundle);
    }

    /**
     * Login replies are handled exactly like registration replies and parsed with the official
     * user type, so callers get the same kind of account from a login as from a registration.
     */
    public static abstract class ApusLoginResponseWrapper extends
            ApusLoginResponse {
        public ApusLoginResponseWrapper(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(int statusCode, String message, Map<String, String> header,
                              JSONObject jsonData, Bundle extraBundle) {

            if (statusCode == 0) {
                ApusAccountManager.Account account = ApusAccountManager.Account.parseAccount(
                        mContext, jsonData, header, Constants.UTYPE_OFFICIAL);

                if (account != null && extraBundle.getString("cr") != null) {
                    account.mRandom = extraBundle.getString("cr");
                }

                if (account == null) {
                    onError(new ParseResponseException("error pasre account : " + jsonData));
                } else {
                    String currentIdentity = extraBundle.getString("extra_sid");
                    if (null == currentIdentity) {
                        ApusAccountManager.Account old = ApusAccountManager.Account.getCurrentAccount(mContext);
                        if (null != old && null != old.mIdentity) {
                            currentIdentity = old.mIdentity;
                        }
                    }
                    account.mIdentity = currentIdentity;
                    // As in the other wrappers, the account passed here carries mRandom when cr
                    // was sent, plus the resolved identity.
                    onResponseSuccess(statusCode, message, account, jsonData, extraBundle);
                }
            } else {
                onResponseSuccess(statusCode, message, null, jsonData, extraBundle);
            }
        }

        /**
         * Called for every status the server returns; parse failures go to onError instead.
         */
        public abstract void onResponseSuccess(int state, String message,
                                               ApusAccountManager.Account account, JSONObject jsonData, Bundle extraBundle);
    }
}
