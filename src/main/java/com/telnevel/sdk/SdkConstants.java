/*
 * Shared string keys and literal values for configuration properties, request and response fields,
 * intent extras and broadcast actions, plus the status codes inherited from SdkStatusCode. Each
 * key must match, character for character, the text used by whatever reads or writes it.
 */
package com.telnevel.sdk;

/**
 * Every field here is implicitly public, static and final. Extending SdkStatusCode lets code that
 * refers to SdkConstants also reach the status codes through it.
 */
public interface SdkConstants extends SdkStatusCode {

    /**
     * Property key that ImSdkConfig reads as its app id, which SdkConfigImp.getApusImId returns.
     */
    String APUS_IM_ID = "apus_im_id";

    String APP_USER_ID = "app_user_id";

    /**
     * app_name, app_key and app_id are the property keys SdkConfigImp reads for getAppName,
     * getAppKey and getAppId.
     */
    String APP_NAME = "app_name";

    String APP_KEY = "app_key";

    String APP_ID = "app_id";

    String APP_CHANNEL = "app_channel";

    /**
     * These are integer codes, not keys: 1, 2 and 3 identify where a user account comes from.
     */
    int USER_ORIGIN_APUS = 1;

    int USER_ORIGIN_GOOGLE = 2;

    int USER_ORIGIN_FACEBOOK = 3;

    String DATA = "data";

    /**
     * Key "clientId" has the same text InitResult reads from init data; it differs from CLIENT_ID
     * ("client_id") further down.
     */
    String CLIENTID = "clientId";

    String COUNTRY_CODE = "country_code";

    String LANG = "lang";

    String MCC = "mcc";

    String BUILD = "build";

    String VERSION_CODE = "versionCode";

    String CHANNELID = "channelId";

    String INSDK_VERSION = "insdk_version";

    /**
     * client type, value = 1(Android)
     */
    String CLIENT_TYPE = "clientType";

    /**
     * Request field keys for a signature and for the name of its algorithm.
     */
    String SIGNATURE_KEY = "sign";

    String SIGN_TYPE = "sign_type";

    /**
     * MD5 and SHA-1 are spelled as the standard Java MessageDigest algorithm names.
     */
    String MD5 = "MD5";

    String SHA_1 = "SHA-1";
    
    String TRANSACTION_ID = "transaction_id";

    /**
     * SECERET_KEY is spelled as it stands; its value "secret_key" differs from SECRET ("secret").
     */
    String SECERET_KEY = "secret_key";

    String SECRET = "secret";
    
    String PRIVATE_KEY = "private_key";

    /**
     * Property key read into SdkConfigImp.spId, which defaults to "40".
     */
    String SP = "sp";

    /**
     * Environment names for test and release; these are values, not keys.
     */
    String CODAPAY_TEST_ENVIRONMENT = "Sandbox";

    String CODAPAY_RELEASE_ENVIRONMENT = "Production";

    String PRODUCT_ID = "product_id";

    String PRODUCT_NAME = "product_name";

    String APP_USER_NAME = "app_user_name";

    String API_KEY = "apiKey";

    String FROM = "from";

    String QUANTITY = "quantity";

    String IMSI = "imsi";

    String ERROR_MSG = "error_msg";

    String USER_TYPE = "user_type";

    String NICK_NAME = "nick_name";

    String SEX = "sex";

    String UPIC = "upic";

    String ERROR_CODE = "error_code";

    String AMOUNT = "amount";

    String AMT = "amt";

    String FEES = "fees";

    String BANK_CODE = "bank_code";

    String TO_OPERATOR = "toOperator";

    String MESSAGE = "message";

    String APP_ORDER_ID = "app_order_id";

    String URL = "url";

    String RESPONSE_TYPE = "response_type";
    
    /**
     * Broadcast action strings, not keys, so a receiver must register the exact text.
     */
    String ACTION_USER_LOGOUT = "com.apus.user.logout";
    
    String ACTION_USER_LOGIN = "com.apus.user.login";
    
    /**
     * PAY_TYPE_DEFAULT and PAY_TYPE_OPERATOR hold identical text, so they compare equal.
     * PAY_TYPE_GOOGLE_IAB is the other value getPayType returns.
     */
    String PAY_TYPE_DEFAULT = "PAY_OPERATOR";

    String PAY_TYPE_OPERATOR = "PAY_OPERATOR";
    
    String PAY_TYPE_GOOGLE_IAB = "GOOGLE_IN-APP_BILLING";
    
    /**
     * This is a key, not a pay-type value, despite its name being close to PAY_TYPE_DEFAULT.
     */
    String DEFAULT_PAY_TYPE = "pay_type_default";
    
    String AJAX = "ajax";

    String UTYPE = "utype";

    String SYSMSG_LIST_EXPAND_MSGID = "sysmsg_list_expand_msg";

    String BBS_POST_EXTRA_SNAP_PATH = "snap_path";

    String STATUS = "status";

    String PSP = "psp";

    String PAY = "pay";
    
    String HAS_SAVED_INSTANCE_STATE = "has_saved_instance_state";
    
    String MUST_EXECUTE_CALLBACK = "must_execute_callback";

    String CONFIG_UIVERSION = "UIVERSION";

    String TRANSACTION = "transaction";

    String PAY_PACKAGE_ID = "pay_package_id";

    String PAY_CONFIG = "pay_config";

    String PAY_CP_SERVICE_ID = "pay_cp_service_id";

    String PAY_CP_ID = "pay_cp_id";

    String PAY_CP_SIGN = "pay_cp_sign";

    String PAY_COMPAY_NAME = "pay_compay_name";

    String PAY_ORIGIN = "pay_origin";

    String PAY_FEE_TYPE = "pay_fee_type";

    String PAY_FID = "pay_fid";

    String PAY_CONSUMER_CODE = "pay_consumer_code";

    String SERVICE_ID = "serviceId";

    String RATE = "rate";

    String PAY_TYPE = "pay_type";

    String SHARE_ID = "share_id";

    String SHARE_TITLE = "share_title";

    String SHARE_DESC = "share_desc";

    String SHARE_URL = "share_url";

    String SHARE_ICON = "share_icon";

    String SHARE_PIC = "share_pic";

    String SHARE_SLOT = "share_slot";

    String IS_SOCIAL_SHARE_DEBUG = "social_share_debug";

    /**
     * BING_MESSAGE has the key text "bind_message".
     */
    String BING_MESSAGE = "bind_message";

    String WEIBO_BIND_URL = "weibo_bind_url";

    String WEIBO_UID = "weibo_uid";

    String WEIBO_NICK = "weibo_nick";

    String CHECK_MESSAGE = "check_message";

    String WEIBO_CONTENT = "weibo_content";

    String FILE_NAME = "file_name";

    String FILE_PATH = "file_path";

    String WEIBO_CONTENT_PIC = "weibo_content_pic";

    String IS_SHOW_AUTOLOGIN_SWITCH = "show_autologin_switch";

    String LOGIN_NAME = "login_name";

    String LOGIN_PWD = "login_pwd";

    String REGISTER_NAME = "register_name";

    String PID = "pid";

    String FUNCTION_CODE = "function_code";

    String ACCESS_TOKEN = "access_token";

    String PATTERN = "pattern";

    String MOBILE = "mobile";

    String PSP_APUS = "apus";

    /**
     * Display text rather than a key.
     */
    String PAY_ERROR_MSG = "Please login first";

    String PAY_WAY_CODE = "payWayCode";

    String CODE = "code";

    String ACCOUNT_ID = "account_id";

    /**
     * Property key read into SdkConfigImp.publicKey.
     */
    String PUBLIC_KEY = "public_key";

    String NOTIFY_URL = "notify_url";

    String PRODUCT_DESC = "product_desc";

    String APUS_USER_ID = "apus_user_id";

    String IP = "ip";

    String PRICE = "price";

    String ACCOUNT_SETTING_CHECKED_MENU = "checked_menu";

    String LOGIN_TYPE = "login_type";

    String TYPE = "type";

    String APUS_APP_ID = "apus_app_id";

    String RESPONSE_TYPE_TOKEN = "token";

    String FACEBOOK = "facebook";

    String LOG_ID = "log_id";

    String SCORE = "score";

    String RETURN_URL = "return_url";

    String PSP_HG = "hellogame";
    
    String PAY_TYPE_GENERAL_GATEWAY = "PAY_GENERAL_GATEWAY";
    
    String GAME_PAY = "game";
    
    String STORE_PAY = "store";
    
    String IS_EXCHANGE_LOG = "is_exchange_log";
    
    String EXCHANGE_OK = "exchange_ok";

    /**
     * Snake-case key, distinct from CLIENTID ("clientId").
     */
    String CLIENT_ID = "client_id";

    String REQUEST_URL = "request_url";

    String STATUS_CODE = "status_code";

    String STATUS_MSG = "status_msg";
    /**
     * 充值档
     */
    String TOPNID = "topnid";

    String TOPUP = "topup";

    String OPEN_ID = "open_id";

    String TOKEN = "token";
    /**
     * 充值金额
     */
    String TOPUP_AMT = "topup_amt";
    String TOPUP_CURRENCY = "topup_currency";
    /**
     * 充值币种
     */
    String CURRENCY_CODE = "currency_code";

    String IS_IN_SDK_CALL = "is_in_sdk_call";

    /**
     * Plain value "NA" rather than a key name.
     */
    String NA = "NA";

    String EXT = "ext";

    /**
     * support_topup and auto_consume are property keys: only "true" enables top-up and only
     * "false" disables auto-consume.
     */
    String SUPPORT_TOPUP = "support_topup";

    String AUTO_CONSUME = "auto_consume";

    String CUSTOM_SERVICE_DEFAULT_TAB = "custom_service_default_tab";

    String TELEPHONE = "telephone";

    String EMAIL = "email";

    /**
     * Holds only a dotted suffix, not a full permission name.
     */
    String PAYMENT_BROADCAST_PERMISSION = ".PAYMENT_BROADCAST_PERMISSION";

    /**
     * Full broadcast action text for payment status changes.
     */
    String PAYMENT_STATUS_CHANGED = "mp.info.PAYMENT_STATUS_CHANGED";

    String IS_AUTOLOGIN_NOUI = "autologin_noui";

    String DEVICE_ID = "device_id";

    /**
     * ANDROID_ID and ANDROIDID below share the value "androidId", so they name the same key.
     */
    String ANDROID_ID = "androidId";

    /**
     * This key and google_client_id_for_web are read by ImSdkConfig as sourceApp and
     * googleClientId.
     */
    String APUS_SOURCE_APP = "apus_source_app";

    String GOOGLE_CLIENT_ID_FOR_WEB = "google_client_id_for_web";

    String TRACK_ID = "track_id";

    String OPERATOR_DATA = "operatorData";

    String START = "start";

    String ID = "id";

    String COUNT = "count";

    String ORDERBY = "orderby";

    String HEAD_TYPE = "head_type";

    String HEAD_SHOT = "head_shot";

    String CALL_FROM = "call_from";

    String CANCEL_URL = "cancel_url";

    String IS_TRY_AUTOLOGIN = "try_auto_login";

    String UID = "uid";

    /**
     * Property key for SdkConfigImp.googleIab, which also decides what getPayType returns.
     */
    String GOOGLE_IAB = "google_iab";

    String APP_EXT_1 = "app_ext_1";

    String APP_EXT_2 = "app_ext_2";

    String SEND_CONTENT = "sendContent";

    /**
     * The key text is "screen_orientation", which differs from the constant's name, so search by
     * value when tracing its use.
     */
    String IS_SCREEN_ORIENTATION_LANDSCAPE = "screen_orientation";

    String TAG = "TelneVelSdk";

    String INAPP_DATA_SIGNATURE = "inapp_data_signature";
    
    String INAPP_PURCHASE_DATA = "inapp_purchase_data";
    
    String OLD_SKU = "old_sku";
    
    String CALLBACK_ID = "callback_id";
    
    String IS_SUPPORT_OFFLINE = "support_offline";

    String PRIVATE_DATA = "private_data";
    
    String CONFIG_SUPPORT_APK_CHANNEL = "SUPPORT_APK_CHANNEL";
    
    /** 
	 * 注册完成广播
	 */
	String ACTION_BROADCAST_API_REGISTER_FINISHED = "com.apus.launcher.action.REGRF";
	
	String NEED_ACTIVATION_CODE = "need_activation_code";
	
	String GIFT_ID = "gift_id";
	String GIFT_NAME = "gift_name";
	String GIFT_TYPE = "gift_type";
	String GIFT_ICON = "gift_icon";
	String GIFT_CODE = "gift_code";
	
	/**
	 * Keys spelled in camel case, unlike the snake-case keys above.
	 */
	String COUNTRY_CODE_3316 = "countryCode3316";
	String CURRENCY_CODE_4217 = "currencyCode4217";
	
	String CONFIRM_CONTENT = "confirmContent";
	String SOURCE = "source";
	String STATE = "state";
	
	String LOGIN_RESULT_BACK = "login_result_back";
	
	String APUS_COMMON_PARAMS = "apusCommonParams";
	
	String IS_LOGIN_BG_TRANSPARENT = "login_bg_transparent";
	
	String SHARE_BUTTON_FLG = "share_btn_flg";
	
	String ANDROIDID = "androidId";
	
	String IMAGEPATH = "imagePath";
	
	String FETCH_PLATFORM_FRIENDS = "fetch_platform_friends";
	
	String SMS = "sms";
	
	String TRANSACTION_STATUS = "transaction_status";
	
	String SUPA_NO = "supa_no";
	
	String AUTH_CODE = "authCode";
	
	String AUTH_CODE1 = "authCode1";
	
	String TRANSACTION_TYPE = "transaction_type";
	
	String UPDATED = "updated";
	
	String NICKNAME = "nickname";
	
	/**
	 * CONFIG_ keys, like UIVERSION and SUPPORT_APK_CHANNEL earlier, use upper-case text, unlike
	 * most keys here.
	 */
	String CONFIG_PRODUCTION_ID="PRODUCTION_ID";
	
	  String CONFIG_GURU_CACHE_DIR = "GURU_CACHE_DIR";

	String OK = "ok";
	
	String RETURN_DATA = "returnData";
	
	String PHONE = "phone";
}
