/*
 * Singleton entry point of the SDK; every public call goes through one eagerly built instance.
 * Initialization turns an InitConfig or a Map into Properties and merges config.properties into
 * them. It then fills defaults, validates the result into an SdkConfig and picks the production
 * id. Next it gets a client id in one of three ways: from shared preferences, by direct lookup
 * once the registration broadcast has arrived, or through a fresh registration whose callback
 * races a direct lookup and a 20-second timeout. continueInit finishes the work once; it stores
 * the ids, starts SdkManager and the Facebook SDK, sets initialized and posts success to the main
 * looper. Login, user info, profile and pay calls report a not-initialized failure through their
 * callback until then, and dispose clears that state again.
 */
package com.telnevel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.util.ParamUtil;
import com.telnevel.sdk.auth.AuthCallBack;
import com.telnevel.sdk.auth.AuthManager;
import com.telnevel.sdk.auth.ProfileCallBack;
import com.telnevel.sdk.auth.UserInfoManager;
import com.telnevel.sdk.auth.ProfileWebManager;
import com.telnevel.sdk.exception.LoadConfigFailedExcpetion;
import com.telnevel.sdk.exception.SdkNotInitializedException;
import com.telnevel.sdk.exception.ValidationException;
import com.telnevel.sdk.guru.BoosterGuruLoader;
import com.telnevel.sdk.guru.BoosterRegisterCallBack;
import com.telnevel.sdk.guru.BoosterRegisterResult;
import com.telnevel.sdk.internal.SdkInternalParams;
import com.telnevel.sdk.pay.PayCallBack;
import com.telnevel.sdk.pay.PayConfig;
import com.telnevel.sdk.pay.PayManager;
import com.telnevel.sdk.pay.Payable;
import com.telnevel.sdk.pay.PayConfigImpl;
import com.telnevel.sdk.pay.carrier.CarrierPayManager;
import com.telnevel.sdk.push.PushAdapter;
import com.telnevel.sdk.push.PushAdapterManager;
import com.telnevel.sdk.util.Utility;
import com.facebook.FacebookSdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.obvabex.common.utils.ApkRegisterUtils;

public class TelneVelSdk {

    static final String LOG_TAG = "TelneVelSdk";
    static final String VERSION_CODE = "versionCode";
    static final String BUILD = "build";
    public static final String CONFIG_PROPERTIES = "config.properties";

    /**
     * The constructor is private, so every static entry point works on this one object.
     */
    static TelneVelSdk instance = new TelneVelSdk();

    SdkConfig config;
    Properties configProperties;
    /**
     * Set to true only at the end of a successful continueInit and cleared by dispose; every
     * guarded public method checks it.
     */
    boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public static boolean isSdkInitialized() {
        return instance.isInitialized();
    }

    public static TelneVelSdk getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void initialize(
            final Context context,
            final InitConfig config,
            final ICallBack callBack) throws ValidationException {

        // When the SDK is already initialized, init is skipped and a success result is posted to
        // the main looper, so the callback still runs later on the UI thread. The payload is JSON
        // built by concatenation; with client id abc it is {"clientId":"abc"}.
        if (isSdkInitialized() == true) {
            TelneVelSdk sdk = TelneVelSdk.getInstance();

            final CallBackResult result = new InitResult(CallBackResult.SUCCESS, "Sdk Init successfully.",
                    "{\"clientId\":\"" + sdk.getClientId() + "\"}");
            if (callBack != null) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(result);
                    }

                });
            }
            return;
        }

        // The class lock covers only this call. If an earlier init is still waiting for a client
        // id, initialized is still false and this call runs init again.
        instance.init(context, config, callBack);
    }

    public static synchronized void initialize(
            final Context context,
            final Map config,
            final ICallBack callBack) throws ValidationException {

        // Same short-circuit as the InitConfig overload; only the source of the configuration
        // differs.
        if (isSdkInitialized() == true) {
            TelneVelSdk sdk = TelneVelSdk.getInstance();
            final CallBackResult result = new InitResult(CallBackResult.SUCCESS, "Sdk Init successfully.",
                    "{\"clientId\":\"" + sdk.getClientId() + "\"}");
            if (callBack != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(result);
                    }

                });
            }

            return;
        }

        instance.init(context, config, callBack);
    }

    /**
     * This method does not check initialized. It needs both a current user with an id and a token
     * and a current account; otherwise it reports code -18 directly on the caller's thread.
     */
    public void refurbishToken(final Context context, final RequestCallBack callBack) {

        UserProfile userProfile = AuthManager.getCurrentUser();
        ApusAccountManager.Account account = ApusAccountManager.Account.getCurrentAccount(context);
        if( userProfile == null  || account == null
                || userProfile.getId() == null || userProfile.getToken() == null){
            callBack.onFailure(new SdkNotInitializedException(), -18, "Please LOGIN the SDK before any further action.");
            return;
        }

        AuthManager.getAuthable().refurbishToken(context, callBack);
    }

    public static synchronized void registerClientIdListener(Context context) {
        instance._registerClientIdListener(context);

    }

    /**
     * Read by init to choose the direct-lookup branch instead of starting a new registration.
     */
    boolean broadcastReceivedOk = false;

    private void _registerClientIdListener(Context context) {
        // Only success matters here: it sets broadcastReceivedOk. Abort and failure are ignored,
        // so a later init then takes the registration path.
        BoosterRegisterCallBack cb = new BoosterRegisterCallBack() {

            @Override
            public  void onSuccess(BoosterRegisterResult result) {
                markBroadcastReceived();
            }

            private void markBroadcastReceived() {
                broadcastReceivedOk = true;
            }

            @Override
            public  void onAbort() {

            }

            @Override
            public  void onFailure(Throwable t, int errorCode, String msg) {

            }
        };
        BoosterGuruLoader.registerFinishReceiver(context, cb);
    }

    private Context applicationContext;
    SharedPreferences telneVelIdShare = null;
    public static final int FUNC_DOWNLOAD_SUCC = 0x1;// 下载完成时间
    public static final int FUNC_ENTER_STORE= 0x2;// 打开商店时间
    /**
     * Process-wide hook; setStatisticLog does nothing until initStatistic supplies one.
     */
    private static TelneVelSdk.StatisticLog sStatisticLog;
    /**
     * Defaults to "launcher". getCommonParamters sends the stored per-install channel id only
     * while this value is "launcher", and this value otherwise.
     */
    private static String sChannelId = "launcher";

    public interface StatisticLog{
        void statistic(int funcId);
    }

    public static void initStatistic(TelneVelSdk.StatisticLog statisticLog) {
        sStatisticLog = statisticLog;
    }

    public static void initChannelId(String channelId) {
        sChannelId = channelId;
    }


    public static void setStatisticLog(int funcId) {
        if (sStatisticLog != null) {
            sStatisticLog.statistic(funcId);
        }
    }

    String channelId;
    String clientId;

    /**
     * 102 by default. init sets 100 when google_iab is true and 102 otherwise, and the value is
     * sent as the pid parameter.
     */
    short productionId = 102;
    private boolean apkChannel;
    /**
     * Every init outcome is posted through this main-looper handler, so init callbacks run on the
     * UI thread.
     */
    Handler main = new Handler(Looper.getMainLooper());
    PayConfig payConfig = null;

    private TelneVelSdk() {

    }

    void init(final Context context, Map config, final ICallBack callBack) throws TelneVelException, ValidationException {
        // Must be set before the Properties overload runs, because that overload reads
        // applicationContext to open shared preferences and config.properties.
        applicationContext = context;
        this.configProperties = initConfigProperties(context, config);

        init(context, this.configProperties, callBack);
    }

    /**
     * Copies every entry, turning each value into a String by concatenation. A Boolean true
     * becomes "true" and a null value becomes the text "null".
     */
    Properties initConfigProperties(Context context, Map config) throws ValidationException {
        Properties configProperties = new Properties();
        Set keySet = config.keySet();
        for (Object propertiesKey : keySet) {
            configProperties.put(propertiesKey, "" + config.get(propertiesKey));
        }
        return configProperties;
    }

    void init(final Context context, final InitConfig config, final ICallBack callBack) throws TelneVelException, ValidationException {
        applicationContext = context;
        this.configProperties = initConfigProperties(context, config);

        init(context, this.configProperties, callBack);
    }

    /**
     * Maps the InitConfig getters to property keys. A null config yields empty properties, which
     * leaves every value to config.properties.
     */
    Properties initConfigProperties(Context context, InitConfig config) throws ValidationException {
        Properties configProperties = new Properties();
        if (config == null) {
            return configProperties;
        }

        configProperties.put("public_key", config.getPublicKey());
        configProperties.put("apus_im_id", config.getApusImId());
        configProperties.put("apus_source_app", config.getApusAppSource());
        configProperties.put("support_topup", config.isSupportTopup() + "");
        // Fixed here at 240; init later parses it as an integer for the registration's extra
        // config.
        configProperties.put("UIVERSION", 240 + "");
        configProperties.put("app_id", config.getAppId());
        configProperties.put("app_key", config.getAppKey());

        return configProperties;
    }

    private SdkConfig formSdkConfig(Context context, Properties configProperties) throws ValidationException {
        // The config object is built before validation because validation asks it whether Google
        // billing is on.
        SdkConfigImp config = new SdkConfigImp(context, configProperties);

        validateApplicationMandatory(configProperties, config);

        return config;
    }

    void init(final Context context, Properties configProperties, final ICallBack callBack) throws TelneVelException, ValidationException {
        // Must come first, because readStoreId and storeId below both use this preference file.
        telneVelIdShare = getApplicationContext().getSharedPreferences("telneVelId", Context.MODE_PRIVATE);
        //1. to load all against properties from property file and the customized configuration.
        loadPropertiesFromConfigFile(configProperties);
        //2. to set application name as the default for configuration items
        String applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // The app's own label replaces any app_name value unless the label is empty.
        if (!TextUtils.isEmpty(applicationName)) {

            configProperties.put("app_name", applicationName);
        }
        //3. set the default IMID if it is blank.
        String imId = configProperties.getProperty("apus_im_id");

        // Falls back to apus_app_id only when apus_im_id is empty. If both are empty,
        // formSdkConfig throws a ValidationException for the missing apus_im_id.
        if (TextUtils.isEmpty(imId)) {
            imId = configProperties.getProperty("apus_app_id");
            if (!TextUtils.isEmpty(imId)) {

                configProperties.put("apus_im_id", imId);
            }
        }
        //4. init the sdk configuration properties.
        config = formSdkConfig(context, configProperties);

        //5. update the client id.
        Map extraConfig = new HashMap();

        String uiVersion = configProperties.getProperty("UIVERSION");
        // A missing value means 240; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of init.
        extraConfig.put("UIVERSION", uiVersion != null ? Integer.parseInt(uiVersion) : 240);

        //6.set production id: google play or  other channel
        String googleIab = configProperties.getProperty("google_iab");
        // The match ignores case, so "TRUE" also selects production id 100 and turns the APK
        // channel off.
        if ("true".equalsIgnoreCase(googleIab)) {
            productionId = 100;
            apkChannel = false;
        } else {
            productionId = 102;
            apkChannel = true;
        }

        extraConfig.put("SUPPORT_APK_CHANNEL", apkChannel);
        // An id stored by an earlier run wins, so after the first success every later init
        // completes without registration.
        clientId = readStoreId("telneVel.clientId");
        if (clientId != null) {
            channelId = readStoreId("telneVel.channelId");
            // Restores the channel id too; apart from the posted callback, init then finishes on
            // the caller's thread.
            continueInit(context, callBack);
        } else if(broadcastReceivedOk == true){
            // If this id is empty, init fails rather than leaving the callback waiting.
            clientId = ApkRegisterUtils.getClientId(context, null);
            // An empty id fails at once, so the caller is not left waiting for a registration that
            // will not start.
            if(TextUtils.isEmpty(clientId) == false){
                continueInit(context, callBack);
            } else {
                onInitFailure(callBack, null, CallBackResult.FAILURE, "Sdk Init failed: no client id");
            }
        }else{

            // Receives the registration outcome. Abort and failure are forwarded to the client
            // callback through the main-looper helpers.
            BoosterRegisterCallBack cb = new BoosterRegisterCallBack() {

                @Override
                public  void onSuccess(BoosterRegisterResult result) {
                    handleRegisterResult(result);
                }

                private void handleRegisterResult(BoosterRegisterResult result) {
                    if (result.getStatusCode() == 0) {
                        // Registration may finish after the direct lookup below has already
                        // continued; the null-id check skips most such calls, and continueInit
                        // returns at once for any that race past it.
                        if (clientId == null) {
                            continueInit(applicationContext, callBack);
                        }
                    } else {
                        // Any nonzero status fails init, and the result's toString becomes part of
                        // the message.
                        onInitFailure(callBack, null, CallBackResult.FAILURE, "Sdk Init failed: " + result);
                    }
                }

                @Override
                public  void onAbort() {
                    onInitAbort(callBack);
                }

                @Override
                public  void onFailure(Throwable t, int errorCode, String msg) {
                    onInitFailure(callBack, t, errorCode, msg);
                }

            };
            // Starts registration, then tries a direct lookup right away. Whichever yields an id
            // first reaches continueInit, which runs only once because of its initialized check.
            BoosterGuruLoader.initGuru(context, Utility.getCurrentProcessName(context), extraConfig, cb);
            if (clientId == null) {
                clientId = ApkRegisterUtils.getClientId(context, null);
            }
            if (clientId != null) {
                continueInit(context, callBack);
            }else {
                // Runs once after 20*1000 = 20000 ms. If neither the field nor the stored
                // preference holds a client id, it posts a failure with STATUS_SDK_INIT_TIMEOUT;
                // otherwise it cancels the timer.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (clientId == null && readStoreId("telneVel.clientId") == null) {
                            onInitFailure(callBack, new TimeoutException("Initialization request operation timeout"), SdkStatusCode.STATUS_SDK_INIT_TIMEOUT, "Initialization request operation timeout");
                            return;
                        }

                        timer.cancel();
                    }
                }, 20*1000);
            }
        }
    }


    /**
     * Collects messages instead of throwing, so all missing items are reported together. With
     * app_id and app_key both empty, the text is "Missing configuration item 'app_id'. Missing
     * configuration item 'app_key'. ".
     */
    private void checkConfigItem(Properties configProperties, String item, StringBuffer msg) {
        String value = configProperties.getProperty(item);
        if (TextUtils.isEmpty(value)) {
            msg.append("Missing configuration item '" + item + "'. ");
        }
    }

    private boolean validateConfigProperties(Properties configProperties, SdkConfig config) throws ValidationException {
        StringBuffer msg = new StringBuffer();

        //1.validate mandatory configuration items are if they are supplied
        checkConfigItem(configProperties, "app_id", msg);
        checkConfigItem(configProperties, "app_key", msg);
        checkConfigItem(configProperties, "apus_im_id", msg);

        // public_key is required only when the built config reports Google billing.
        if (config.isGoogleIab()) {
            checkConfigItem(configProperties, "public_key", msg);
        }

		String m = msg.toString();
		// Throws before the URLs are checked, so a missing item is reported even when the URLs are
		// also bad.
		if (m.length() > 0) {
			throw new ValidationException(m);
		}
        //2.validate the auth and pay urls
        try {
            // Both URLs go into shared SDK parameters. A URISyntaxException becomes a
            // ValidationException, so this method either returns true or throws.
            SdkInternalParams.setAuthUrl(configProperties.getProperty("auth_url"));
            SdkInternalParams.setPayUrl(configProperties.getProperty("pay_url"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new ValidationException("URL syntax error", e);
        }
        return true;
    }

    void onInitSuccess(final ICallBack callBack, final CallBackResult result) {
        // A null callback makes this and the other two init outcome helpers do nothing.
        if (callBack != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(result);
                }
            });
        }
    }

    void onInitAbort(final ICallBack callBack) {
        if (callBack != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onAbort();
                }
            });
        }
    }

    void onInitFailure(final ICallBack callBack, final Throwable t, final int errorCode, final String msg) {
        if (callBack != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "onInitFailure() t:" + t + ",errorCode:" + errorCode + ",msg:" + msg, Toast.LENGTH_LONG);
                    callBack.onFailure(t, errorCode, msg);
                }
            });

        }
    }

    /**
     * Synchronized because both the init thread and the registration callback can reach this
     * method; whichever comes second finds the SDK initialized and returns.
     */
    private synchronized void continueInit(Context context, ICallBack callBack) {
        if (initialized) {
            return;
        }
        // No id from preferences or from a lookup yet, so look it up now and persist both ids
        // together.
        if (clientId == null) {

            clientId = ApkRegisterUtils.getClientId(context, null);
            channelId = ApkRegisterUtils.getChannelId(context);
            storeId(clientId, channelId);
        }
        // The id came from a lookup or from registration but nothing is stored yet, so it is
        // persisted here. The next init then takes the stored-id path.
        if (clientId != null && readStoreId("telneVel.clientId") == null) {
            channelId = ApkRegisterUtils.getChannelId(context);
            storeId(clientId, channelId);
        }

        if (clientId != null) {

            // getClientId reads from config and not from the field, so the id must be copied here
            // for callers to see it.
            config.setClientId(clientId);
        }

        String appId = configProperties.getProperty("app_id");
        // Fails with STATUS_SDK_INIT_FAILURE and leaves initialized false, so a later initialize
        // call tries again.
        if (TextUtils.isEmpty(appId)) {
            onInitFailure(callBack, new ValidationException("Missing configuration item app_id"), SdkStatusCode.STATUS_SDK_INIT_FAILURE, "SDK init failed. Please set app_id in config.properties");
            return;
        }
        // The cast holds because formSdkConfig always builds an SdkConfigImp.
        SdkManager.init(context, ((SdkConfigImp) config).getImSdkConfig());
        FacebookSdk.sdkInitialize(context);
        // Set before success is posted, so the callback and any later initialize call already see
        // the SDK as ready.
        initialized = true;
        onInitSuccess(callBack, new InitResult(CallBackResult.SUCCESS, "Sdk Init successfully.", "{\"clientId\":\"" + getClientId() + "\"}"));

        // Carrier pay info loads after success is reported. Its result is dropped by this empty
        // callback, so it cannot affect init.
        ICallBack loadpayInfoCb = new ICallBack() {

            @Override
            public  void onSuccess(Object result) {

            }

            @Override
            public  void onAbort() {

            }

            @Override
            public  void onFailure(Throwable t, int errorCode, String msg) {

            }

        };
        CarrierPayManager.getInstance().loadPayInfo(context.getApplicationContext(), loadpayInfoCb);
    }

    private void storeId(String clientId, String channelId) {
        SharedPreferences.Editor editor = telneVelIdShare.edit();
        editor.putString("telneVel.clientId", clientId);
        editor.putString("telneVel.channelId", channelId);
        // commit writes synchronously before returning, so the stored ids are on disk before init
        // goes on.
        editor.commit();
    }


    private String readStoreId(String key) {
        // Returns null when the key is absent; the init branches rely on that null.
        return telneVelIdShare.getString(key, null);
    }

    private String lang;

    public String getLang() {
        // Recomputed from the default locale on every call; an English locale in the US gives
        // "en_US".
        this.lang = Locale.getDefault().toString();
        return lang;
    }

    public void setLang(String lang) {
        // Null or empty input is ignored and keeps the previous value.
        if (!TextUtils.isEmpty(lang)) {

            this.lang = lang;
        }

    }

    public String getMccCountryCode() {
        return config.getMccCountryCode();
    }

    public void login(final Context context, String username, final AuthCallBack callBack) {

        // Unlike initialize, the not-initialized failure is delivered directly on the caller's
        // thread and not posted. The user-info methods below use the same guard.
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }

        AuthManager.getAuthable().login(context, username, callBack);

    }

    public void logout(final Context context, final AuthCallBack callBack) {


        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }

        AuthManager.getAuthable().logout(context, callBack);
    }

    public void requestUserExtInfo(final Context context, final RequestCallBack callBack) {
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }
        UserInfoManager.getInstatnce().requestUserExtInfo(context, callBack);
    }

    public void updateUserExtInfo(final Context context, final Map<String, String> properties, final RequestCallBack callBack) {
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }
        UserInfoManager.getInstatnce().updateUserExtInfo(context, properties, callBack);
    }

    public void updateUserInfo(final Context context, final Map<String, String> properties, final RequestCallBack callBack) {
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }
        UserInfoManager.getInstatnce().updateUserInfo(context, properties, callBack);
    }

    public void uploadAvatar(final Context context, final Map<String, String> properties, final RequestCallBack<UserRequestResult> callBack) {
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }

        UserInfoManager.getInstatnce().uploadAvatar(context, properties, callBack);
    }

    public void requestUserInfo(final Context context, final RequestCallBack<UserRequestResult> callBack) {
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }
        UserInfoManager.getInstatnce().requestUserInfo(context, callBack);

    }

    public void profile(Context context, ProfileCallBack callBack) {
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }

        UserProfile user = AuthManager.getCurrentUser();
        // the profile page is only shown for users of origin 1
        if (user == null || user.getUserOrigin() != UserProfile.ORIGIN_APUS) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("supa_no", user.getOpenId());
        b.putString("open_id", user.getOpenId());
        b.putString("token", user.getToken());
        b.putString("access_token", user.getToken());
        b.putString("nick_name", user.getNickName());
        b.putString("account_id", user.getId());
        b.putString("email", user.getEmail());
        // Goes through the singleton's config, which is non-null here because initialized was
        // checked above.
        b.putString("androidId", getInstance().getConfig().getAndroidId());
        b.putString("clientType", "1");
        if (user != null) {
            b.putString("token", user.getToken());
            new ProfileWebManager(context, b, callBack).show();
        }

    }

    public Payable getPayable(PayConfig payConfig) {
        // The caller supplies the pay config; the no-argument overload uses the lazily built
        // default.
        return PayManager.getPayable(payConfig);
    }

    public Payable getPayable() {
        return PayManager.getPayable(getPayConfig());
    }

    @Deprecated
    public void pay(final Context context, final Bundle paramBundle, final PayCallBack callBack) {
        if (!isInitialized()) {
            callBack.onFailure(new SdkNotInitializedException(), SdkStatusCode.STATUS_SDK_NOT_INIT_ERROR, "Please initialize the SDK before any further action.");
            return;
        }

        // Passes a null config to PayManager. An exception from pay is reported as
        // STATUS_PAY_FAILURE with its message, and a null payable as STATUS_PAY_TYPE_NOT_SUPPORTED
        // with the configured pay type.
        Payable payable = PayManager.getPayable(null);
        if (payable != null) {
            try {
                payable.pay(context, paramBundle, callBack);
            } catch (Exception e) {
                e.printStackTrace();
                callBack.onFailure(e, SdkStatusCode.STATUS_PAY_FAILURE, e.getMessage());

            }
        } else {
            callBack.onFailure(null, SdkStatusCode.STATUS_PAY_TYPE_NOT_SUPPORTED, "Not supported payment type: " + getPayConfig().getPayType());
        }
    }

    public PayConfig getPayConfig() {
        // Built once from the current config and reused by every later call.
        if (payConfig == null) {
            payConfig = new PayConfigImpl(config);
        }
        return payConfig;
    }


    boolean landscapeFlag = false;

    public void setLandscape(boolean landscape) {
        this.landscapeFlag = landscape;

    }

    public boolean isLandscape() {
        return landscapeFlag;
    }

    public PushAdapter getPushAdapter(int type) {
        // Passes the application context stored by init, so it should be called only after
        // initialize.
        return PushAdapterManager.getPushAdapter(getApplicationContext(), type);
    }

    /****************************************************
     * PRIVATE OPERATIONS
     ***************************************************/
    private void validateApplicationMandatory(Properties configProperties, SdkConfig config) throws ValidationException {
        if (validateApplicationInfo() == false) {
            new ValidationException("Application info failed");
        }
        // validateConfigProperties reports problems by throwing a ValidationException, and that
        // exception propagates out of init.
        if (validateConfigProperties(configProperties, config) == false) {
            new ValidationException("Property File failed");

        }
    }

    Properties loadPropertiesFromConfigFile(Properties customizedConfigProperties) throws ValidationException {
        Properties prop = null;
        try {
            // Loads config.properties together with the customized properties. An IOException
            // becomes LoadConfigFailedExcpetion, which names the file.
            prop = Utility.loadPropertyFile(applicationContext, CONFIG_PROPERTIES, customizedConfigProperties);
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoadConfigFailedExcpetion("Failed to load Property file: " + CONFIG_PROPERTIES);
        }
        return prop;
    }

    Properties loadPropertiesFromConfigFile() throws ValidationException {
        Properties prop = null;
        try {
            // Same as above but without customized properties.
            prop = Utility.loadPropertyFile(applicationContext, CONFIG_PROPERTIES);
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoadConfigFailedExcpetion("Failed to load Property file: " + CONFIG_PROPERTIES);
        }
        return prop;
    }

    /****************************************************
     * PRIVATE OPERATIONS
     ***************************************************/
    private static boolean validateApplicationInfo() {
        return true;
    }

    private static boolean validateManifest() {
        return true;
    }

    /****
     * GETTER AND SETTER SECTION
     ******/

    public String getApplicationId() {
        // config is null before init and after dispose, so this getter and the ones below that
        // read config throw NullPointerException then.
        return config.getAppId();
    }

    public String getAppKey() {
        return config.getAppKey();
    }

    public SdkConfig getConfig() {
        return config;
    }

    public String getClientId() {
        return config.getClientId();
    }

    public String getAndroidId() {
        return config.getAndroidId();
    }

    public String getDeviceId() {
        return config.getDeviceId();
    }

    public String getChannelId() {
        return channelId;
    }

    public String getSChannelId() {
        // Maps null to an empty string, so the "launcher" comparison and the URL parameter never
        // see null.
        return sChannelId == null ? "" : sChannelId;
    }

    short getProductionId() {
        return productionId;
    }

    public String getImsi() {
        // Returns null for any config that is not an SdkConfigImp, which buildKeyValuePair then
        // sends as an empty value.
        if (config instanceof SdkConfigImp) {
            return ((SdkConfigImp) config).getImsi();
        }

        return null;
    }

    String buildKeyValuePair(String key, Object value) {
        // A null value gives "key=" with nothing after it; for example clientId with abc gives
        // clientId=abc.
        return key + "=" + (value == null ? "" : value);
    }

    public String getCommonParamters(Context context) {
        StringBuilder buffer = new StringBuilder();
        // The SDK fields are added only after init, each followed by &. An example is
        // clientId=abc&androidId=x&device_id=y&pid=102&channelId=c1&imsi=& followed by the common
        // parameters from ParamUtil.
        if (isInitialized()) {
            buffer.append(buildKeyValuePair("clientId", getClientId()) + "&");
            buffer.append(buildKeyValuePair("androidId", getAndroidId()) + "&");
            buffer.append(buildKeyValuePair("device_id", getDeviceId()) + "&");
            buffer.append(buildKeyValuePair("pid", getProductionId()) + "&");
            // While the static channel id is still "launcher", the stored per-install channel id
            // is sent; otherwise the value set by initChannelId is sent.
            if ("launcher".equals(getSChannelId())) {
                buffer.append(buildKeyValuePair("channelId", getChannelId()) + "&");
            } else {
                buffer.append(buildKeyValuePair("channelId", getSChannelId()) + "&");
            }
            buffer.append(buildKeyValuePair("imsi", getImsi()) + "&");
        }
        return buffer.append(ParamUtil.getInstance().getCommonParams
                (context)).toString();
    }

    public String getEncodedCommonParamters(Context context) {
        String param = getCommonParamters(context);
        try {
            // The whole string is encoded, so & and = become %26 and %3D and the set can travel as
            // one parameter value. If UTF-8 is reported unsupported, the result is an empty
            // string.
            param = URLEncoder.encode(param, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            param = "";
        }
        return param;
    }

    public UserProfile getCurrentUser() {
        return AuthManager.getCurrentUser();
    }

    public void dispose() {
        // The client id and the stored preferences are kept, so the next initialize takes the
        // stored-id path.
        config = null;
        configProperties = null;
        initialized = false;
        // Also drops all pending user requests in the global request queue.
        GlobalRequestQueue.destoryAllUserRequest();
    }
}
