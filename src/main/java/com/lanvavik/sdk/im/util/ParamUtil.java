/*
 * Builds the query-string fragment of device and app facts sent with requests: version, device
 * model, network, locale, signature hash, screen size and local time. One lazily created instance
 * holds the package and screen values, which getSpecifiedParam loads once through getPackageInfo
 * and then reuses; the other values are read fresh on each call. getCommonParams chooses the keys,
 * getSpecifiedParam writes them as "&name=value" pairs in that order, and handleFirstParamLazy
 * then removes the leading '&'.
 */
package com.lanvavik.sdk.im.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.lanvavik.gcm.component.SdkUtils;

public class ParamUtil {
    
    private static final String TAG = "";
    
    /**
     * Volatile so that a thread passing the unlocked check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile ParamUtil sInstance = null;
    
    private String installSource;
    
    /**
     * Hex string of the digest of the first signing certificate, set by getPackageInfo; set to
     * null when that certificate's bytes are empty.
     */
    private String sigHash;
    
    /**
     * Stays empty until getPackageInfo runs, and getSpecifiedParam uses that emptiness as its "not
     * loaded yet" flag.
     */
    private String pkg; // 包名
    
    private int width; // 屏幕宽
    
    private int heigth; // 屏幕高
    
    private int densityDpi; // 屏幕每寸像素
    
    /**
     * Empty strings and zeros stand for values not yet loaded, but only pkg is checked before
     * loading.
     */
    private ParamUtil() {
        installSource = "";
        sigHash = "";
        pkg = "";
        width = 0;
        heigth = 0;
        densityDpi = 0;
    }
    
    public static ParamUtil getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (sInstance == null) {
            synchronized (ParamUtil.class) {
                if (sInstance == null) {
                    sInstance = new ParamUtil();
                }
            }
        }
        return sInstance;
    }
    
    /**
     * Returns the parameters without a leading '&', e.g.
     * "versionCode=12&versionName=1.2&model=...". needEncode is true, so model, manufacturer and
     * network names are URL-encoded.
     */
    public String getCommonParams(final Context context) {
        // Keys are written in the listed order. network_int is not requested, so "net" carries the
        // type name from getNetType rather than the numeric code. Passing true to
        // handleFirstParamLazy strips the leading '&'.
        return handleFirstParamLazy(getSpecifiedParam(context, true,
                ParamKey.version_code ,
                ParamKey.version_name ,
                ParamKey.mode, 
                ParamKey.manufacturer, 
                ParamKey.sdk,
                ParamKey.os, 
                ParamKey.network,
                ParamKey.country_code ,
                ParamKey.locale, 
                ParamKey.sigHash,
                ParamKey.pkg,
                ParamKey.width,
                ParamKey.height,
                ParamKey.densityDpi,
                ParamKey.installSource,
                ParamKey.localTime,
                ParamKey.localZone
                ), true);
    }
    
    @SuppressWarnings("deprecation")
    private void getPackageInfo(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        pkg = context.getPackageName();
        PackageInfo pkgInfo = null;
        byte[] sigHashByte = null;
        try {
            // GET_SIGNATURES returns the signing certificates, and only the first one is hashed.
            pkgInfo = pkgManager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (pkgInfo != null && pkgInfo.signatures != null && pkgInfo.signatures.length > 0) {
                sigHashByte = pkgInfo.signatures[0].toByteArray();
                if (sigHashByte != null && sigHashByte.length != 0) {
                    // The certificate bytes go through SdkUtils.digest with "MD5", and the digest
                    // is turned into a string by HexUtil.bytesToHex.
                    sigHash = unnamed.HexUtil.bytesToHex(SdkUtils.digest("MD5", sigHashByte));
                }
                else {
                    sigHash = null;
                }
            }
            // Null when no installer is recorded for the package, and StringBuilder.append then
            // writes it as "null".
            installSource = pkgManager.getInstallerPackageName(pkg);
            
        } catch (Exception e) {
        }
        
        // 获取屏幕宽高
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The screen is still read when the package lookup above throws. Because this method runs
        // only once, width and heigth keep the pixel size seen at that first reading.
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        width = dm.widthPixels;
        heigth = dm.heightPixels;
        densityDpi = dm.densityDpi;
    }
    
    private String getLocale() {
        // 获得language
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "";
        }
        // Joins language and country and lowercases the result. For example, language "zh" with
        // country "CN" gives "zh_cn", and a locale with no country gives something like "en_".
        return new StringBuilder(String.valueOf(locale.getLanguage())).append("_")
                .append(locale.getCountry()).toString().toLowerCase(Locale.ENGLISH);
    }
    
    @SuppressWarnings("deprecation")
    private String getVersionName(final Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    
    private String getNetType(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Gives type names such as "WIFI" or "MOBILE", and "" when there is no active network.
        return networkInfo == null ? "" : networkInfo.getTypeName();
    }
    
    /*
     * 处理首个参数是否以&符号开头
     */
    private String handleFirstParamLazy(String originParam, boolean needHead) {
        // Empty input is returned as is. With needHead true a leading '&' is removed ("&a=1&b=2"
        // becomes "a=1&b=2"); with needHead false one is added when missing ("a=1" becomes
        // "&a=1").
        if (!SdkUtils.isEmpty(originParam)) {
            if (needHead && originParam.startsWith("&")) {
                originParam = originParam.substring(1);
            } else if (!needHead && !originParam.startsWith("&")) {
                originParam = "&" + originParam;
            }
        }
        return originParam;
    }
    
    /**
     * 将字符串信息编码
     * 
     * @param content
     * @return
     */
    public static String getEncoded(String content) {
        String encoded = null;
        try {
            // Spaces become '+' and reserved characters become %XX, so "pixel 7" becomes
            // "pixel+7". The catch would leave null, but every Java platform is required to
            // support UTF-8.
            encoded = URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }
    
    /**
     * 某些需要的指定参数 带上'&'符号，即：&param1=value1&param2=value2
     * 
     * @param context
     * @param params
     *         : 指定哪些参数
     * @return
     */
    private String getSpecifiedParam(Context context, boolean needEncode, ParamKey... params) {
        // A null or empty key list and a null context both return "" before any package data is
        // loaded.
        if (params == null || (params != null && params.length == 0)) {
            return "";
        }
        if (context == null) {
            return "";
        }
        
        Context appContext = context.getApplicationContext();
        StringBuilder objBuf = new StringBuilder(256);
        // Package and screen values are loaded only while pkg is still empty. After that, every
        // call reuses the first reading; the lock keeps other threads out until it is complete.
        synchronized (this) {
            // Package data is read through the passed context, while the per-key values below use
            // its application context.
            if (SdkUtils.isEmpty(pkg)) {
                getPackageInfo(context);
            }
        }
        for (ParamKey param : params) {
            switch (param) {
                case version_code:/* versionCode */
                    objBuf.append("&versionCode=");
                    try {
                        // If the package is not found, "versionCode=" is left with an empty value.
                        objBuf.append(String.valueOf(appContext.getPackageManager().getPackageInfo(
                                appContext.getPackageName(), 0).versionCode));
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    break;
                case version_name:/* versionName */
                    objBuf.append("&versionName=");
                    objBuf.append(getVersionName(appContext));
                    break;
                case mode:/* model */
                    objBuf.append("&model=");
                    // String.valueOf writes "null" for a null Build.MODEL. Lowercasing uses
                    // English rules so the result does not depend on the device locale's case
                    // mapping.
                    String model = String.valueOf(Build.MODEL).toLowerCase(Locale.ENGLISH);
                    if (needEncode) {
                        model = getEncoded(model);
                    }
                    objBuf.append(model);
                    break;
                case manufacturer:/* manufacturer */
                    objBuf.append("&manufacturer=");
                    String manu = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ENGLISH);
                    if (needEncode) {
                        manu = getEncoded(manu);
                    }
                    objBuf.append(manu);
                    break;
                case sdk:/* sdk */
                    objBuf.append("&sdk=");
                    // SDK_INT is the numeric API level (e.g. 23), whereas os below is the release
                    // string (e.g. "6.0").
                    objBuf.append(String.valueOf(Build.VERSION.SDK_INT));
                    break;
                case os:/* os */
                    objBuf.append("&os=");
                    objBuf.append(String.valueOf(Build.VERSION.RELEASE));
                    break;
                case network:/* network */
                    objBuf.append("&net=");
                    // String.valueOf turns a null type name into "null" instead of throwing.
                    String net = String.valueOf(getNetType(appContext));
                    if (needEncode) {
                        net = getEncoded(net);
                    }
                    objBuf.append(net);
                    break;
                case country_code:/* country_code */
                    objBuf.append("&ccode=");
                    // The value is the SIM operator's MCC+MNC digits, not an ISO country code.
                    objBuf.append(getMccCountryCode(appContext));
                    break;
                case locale:/* local locale ,like zh_CN */
                    objBuf.append("&locale=");
                    objBuf.append(getLocale());
                    break;
                case sigHash:
                    objBuf.append("&sigHash=");
                    // sigHash, pkg, width, height, densityDpi and installSource all come from the
                    // fields filled on the first load, so they are not refreshed on later calls.
                    objBuf.append(sigHash);
                    break;
                case pkg:
                    objBuf.append("&packageName=");
                    objBuf.append(pkg);
                    break;
                case width:
                    objBuf.append("&screenWidth=");
                    objBuf.append(width);
                    break;
                case height:
                    objBuf.append("&screenHeight=");
                    objBuf.append(heigth);
                    break;
                case densityDpi:
                    objBuf.append("&screenDpi=");
                    objBuf.append(densityDpi);
                    break;
                case installSource:
                    objBuf.append("&installSource=");
                    objBuf.append(installSource);
                    break;
                case network_int:
                    objBuf.append("&net=");
                    // The byte from getConnectionType is appended as a number, e.g. "&net=9" on
                    // Wi-Fi, under the same "net" name used by the network key.
                    objBuf.append(getConnectionType(appContext));
                    break;
                case localTime:
                    objBuf.append("&localTime=");
                    // A new formatter is made per call because SimpleDateFormat is not
                    // thread-safe. It uses the default time zone and gives 14 digits: year, month,
                    // day, 24-hour hour, minute and second.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    objBuf.append(sdf.format(new Date()));
                    break;
                case localZone: //本地时区
                    objBuf.append("&localZone=");
                    TimeZone tz = TimeZone.getDefault();
                    // getRawOffset is in milliseconds from UTC and leaves out daylight saving. For
                    // example, UTC+8 gives 28800000 / 1000 / 60 = 480, and UTC-5 gives -300.
                    int minOffert = tz.getRawOffset() / 1000 / 60;
                    objBuf.append(minOffert);
                    break;
                default:
                    break;
            }
        }
        return objBuf.toString();
    }
    
    /**
     * 获取 mcc
     * 
     * @param context
     * @return
     */
    private String getMccCountryCode(final Context context) {
    	String mcc = null;
    	try {
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		// A failure is logged and leaves mcc null, which the caller appends as "null"; without
    		// a SIM the string can be empty.
    		mcc = tm.getSimOperator();
    	} catch (Exception e) {
    		Log.e("SimUtils", "[catched]", e);
    	}
    	return mcc;
    }
    
    /**
     * 判断WiFi网络是否已连接
     *
     * @param context
     * @return true : 已连接，false : 未连接
     */
    public static boolean isWifiConnected(final Context context) {
    ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiNetworkInfo = null;
    try {
        wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception e) {
            Log.e("NetworkUtil", "", e);
        }
        // An exception or a missing Wi-Fi entry counts as not connected.
        if (wifiNetworkInfo != null) {
        return wifiNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * NEW_TYPE：连接类型 若无网络返回0
     * 1--------2G
     * 2--------3G
     * 3--------4G
     * 9-------WiFi
     * @param context
     * @return
     */
    public static byte getConnectionType(Context context) {
        int connectionType = 0;
        // Wi-Fi is checked first, so a device on both Wi-Fi and mobile data reports 9.
        if (ParamUtil.isWifiConnected(context)) {
            connectionType = 9;
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Radio types not listed below, such as NETWORK_TYPE_UNKNOWN or newer ones, map to
                // 0, as does a missing TelephonyManager.
                int networkType = tm.getNetworkType();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionType = 1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        connectionType = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionType = 3;
                        break;
                    default:
                        connectionType = 0;
                        break;
                }
            }
        }
        // Every value used (0, 1, 2, 3, 9) fits in a byte, so the cast keeps it unchanged.
        return (byte)connectionType;
    }

    /**
     * Selects which pair getSpecifiedParam writes. The order of the keys passed in, not the enum
     * order, sets the output order, and the trailing numbers are comments only.
     */
    enum ParamKey {
        version_code,  //1
        version_name ,  //2
        mode, //3
        manufacturer,  //4
        sdk, //5
        os,   //6
        network, //7
        country_code ,  //8
        locale, //9
        sigHash,  //10
        pkg,  //11
        width,  //12
        height, //13
        densityDpi, //14
        installSource, //15
        /**
         * Writes "net" as the numeric code from getConnectionType, while network writes the type
         * name under the same name.
         */
        network_int, //16
        localTime, //17
        localZone //18

    }
}
