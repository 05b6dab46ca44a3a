/*
 * Builds a device registration request and handles its reply, and also offers a set of static
 * Android helpers. The registration path works like this: isExpired decides whether a request is
 * needed, writeRequest serializes the method id plus twelve device and channel strings, and
 * readResponse stores the returned client id and SIM details in preferences. The channel values
 * that writeRequest reads are stored by saveChannelInfo under the same preference keys, so those
 * keys must stay in sync. The remaining helpers cover network state, store intents, notifications,
 * digests, DES, Base64, file copying and version files. Most of them swallow exceptions and return
 * null, empty, zero, -1 or false instead of throwing.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.obvabex.common.utils.ApkRegisterUtils;
import org.obvabex.common.utils.Libs;
import org.obvabex.common.utils.PackageUtil;

/**
 * A request method whose state is just the application context and the force flag given at
 * construction. The static helpers never touch that state, so they can be called without an
 * instance.
 */
public class GuluUtils implements RequestMethod {
    private static final String TAG = "Guru.RegisterMethod";

    private final Context context;
    /**
     * When true, isExpired reports false without asking ApkRegisterUtils.
     */
    private final boolean forceRegister;

    public GuluUtils(Context context, boolean forceRegister) {
        this.context = context;
        this.forceRegister = forceRegister;
    }

    @Override
    public final boolean isExpired() {
        // Forcing bypasses the stored registration check entirely, so a forced instance reports
        // false on every call.
        if (forceRegister) {
            Log.e(TAG, "Force register.");
            return false;
        }
        // Inverts ApkRegisterUtils.shouldRegister: the result is true exactly when that check says
        // no registration is needed.
        return !ApkRegisterUtils.shouldRegister(context);
    }

    @Override
    public final int getMethodId() {
        return 100;
    }

    @Override
    public final void writeRequest(OutputStream os) throws IOException{
        TypedDataOutput dos = new TypedDataOutput(os);
        // The method id goes first so the reader can identify the payload before reading the
        // string array.
        dos.writeInt(getMethodId());

        // Stays null if anything in the try block throws before the array is built, and in that
        // case null is what gets passed to writeStrings.
        String[] args = null;
        try {
            String imeiCode = getDeviceId(context);
            String cpuSerial = getCpuSerial();
            String systemSerial = Build.SERIAL;
            String androidId = getAndroidId(context);
            String mac = getMacAddress(context);
            // The install time is sent as a decimal string of epoch milliseconds; for example,
            // 1500000000000 becomes "1500000000000".
            long firstInstallTime = PackageUtil.getPackageFirstInstallTime(context, context.getPackageName());

            //渠道统计数据
            String pid = ApkRegisterUtils.getChannelId(context);
            String campaign = PrefsUtil.getString(context, "r_cmp", null);
            String siteid = PrefsUtil.getString(context, "r_stid", null);
            String advId = PrefsUtil.getString(context, "r_av_id", null);
            String contributor = PrefsUtil.getString(context, "r_ctrb", null);
            String gpRefererInfo = ApkRegisterUtils.getGooglePlayReferrerData(context);

            // Positions are fixed: 0 to 4 are device identifiers, 5 is the install time, 6 to 10
            // are channel values and 11 is referrer data. The log lines below index into these
            // slots, so a reorder must update both places.
            args = new String[]{
                    imeiCode, cpuSerial, systemSerial, androidId, mac,
                    String.valueOf(firstInstallTime),
                    pid, campaign, siteid, advId, contributor,
                    gpRefererInfo
            };

            Log.i(TAG, String.format("IMEI = %1$s\nCPU = %2$s\nSerial = %3$s\nAndroid ID = %4$s\nMAC = %5$s" +
                            "\nInstall time = %6$s (%7$s)",
                    args[0], args[1], args[2], args[3], args[4], args[5], new Date(Long.valueOf(args[5])).toString()));
            Log.i(TAG, String.format("pid = %1$s\ncampaign = %2$s\nsiteid = %3$s\nadv_id = %4$s\ncontributor = %5$s",
                    args[6], args[7], args[8], args[9], args[10]));
            Log.i(TAG, "referer = "+ args[11]);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        dos.writeStrings(args);
    }

    @Override
    public final void readResponse(TypedDataInput dis) throws IOException{
        String clientID = dis.readString();
        Log.i(TAG, "Server set ClientID = "+clientID);
        // The client id is saved before the telephony block, so a failure reading SIM details
        // cannot lose it.
        ApkRegisterUtils.saveClientId(context, clientID);
        try {
            //同步网络运营商/SIM卡所属国家
            TelephonyManager tm = (TelephonyManager) getSystemService(context, Context.TELEPHONY_SERVICE);
            String simOperator = tm.getSimOperator();
            // The SIM operator and country are stored under their own preference keys, and any
            // exception skips the broadcast as well.
            PrefsUtil.putString(context, "r_mc_mn", simOperator);
            String countryIso = tm.getSimCountryIso();
            PrefsUtil.putString(context, "r_s_ct", countryIso);
            //广播通知launcher重新读取
            Intent intent = new Intent("com.apus.launcher.action.REGRF");
            // A local broadcast reaches only receivers registered in this process, which then
            // re-read the stored values.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (Exception e){
            Log.e(TAG, "", e);
        }
    }

    /**
     * Get configured sim's operator code.
     * @param context The context.
     * @return Return sim operator code, or <code>null</code> if it can not be read.
     */
    public static String getSimOperator(Context context) {
        // If the service lookup returns null, the call below throws and is caught, so the method
        // returns null.
        TelephonyManager tm = (TelephonyManager) getSystemService(context, Context.TELEPHONY_SERVICE);
        String simOp = null;
        try {
            simOp = tm.getSimOperator();
        } catch (Exception e) {
        }
        return simOp;
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager)
                    getSystemService(context, Context.WIFI_SERVICE);
            // On newer Android releases the platform may return a fixed placeholder MAC instead of
            // the real address.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
        }
        return null;
    }

    private static String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidId;
    }

    private static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(context, Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }
        return deviceId;
    }

    public static String getDefaultLauncherPackage(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // MATCH_DEFAULT_ONLY limits resolution to activities that accept the DEFAULT category,
        // matching how the home screen is launched.
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String pkgName = "";
        try {
            // resolveActivity can return null; the NullPointerException catch turns that case into
            // an empty string.
            pkgName = info.activityInfo.packageName;
        } catch (NullPointerException e) {
        }
        return pkgName;
    }

    /**
     * Reads the current process's command line, which the kernel stores as NUL-separated
     * arguments.
     */
    public static String getProcessName() {
        InputStream is = null;
        String rt = null;
        try {
            is = new FileInputStream("/proc/self/cmdline");
            byte[] bs = new byte[256];
            int i = 0;
            int b;
            // The loop stops at the first NUL byte, since read returns 0 for it, or at end of
            // stream (-1), so only the first argument is kept. Bytes past 256 are dropped.
            while ((b = is.read()) > 0) {
                if (i >= bs.length) {
                    break;
                }
                bs[i++] = (byte) b;
            }
            // Returns null when the file is empty or starts with NUL, and also when reading fails.
            if (i > 0) {
                rt = new String(bs, 0, i, "UTF-8");
            }
        } catch (Exception e) {
            rt = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
            }
        }
        return rt;
    }

    private static String getCpuSerial() {
        String serialNumber = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo")));
            // Counts only the lines that did not match, so at most 99 lines are scanned.
            int lineCount = 1;
            String line;
            while (lineCount < 100 && (line = reader.readLine()) != null) {
                line = line.toLowerCase(Locale.US);
                int startIndex = line.indexOf("serial");
                int endIndex = line.indexOf(":");
                // Matching is case-insensitive because the line was lowercased. For example,
                // "Serial\t\t: 0000abcd" has a colon at index 8, the text after it is " 0000abcd",
                // and the value becomes "0000abcd" after trimming. Any line containing "serial"
                // anywhere qualifies.
                if (startIndex >= 0 && endIndex > 0) {
                    String value = line.substring(endIndex + 1);
                    // A colon at the very end of the line yields an empty value and ends the
                    // search with null. Whitespace-only text passes this check and is trimmed to
                    // "".
                    if (TextUtils.isEmpty(value)) {
                        break;
                    }
                    serialNumber = value.trim();
                    break;
                }
                lineCount ++;
            }
        } catch(IOException e) {
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                }
            }
        }
        return serialNumber;
    }

    /**
     * Writes the channel values under the same keys that writeRequest reads back. A null argument
     * is handed to PrefsUtil as is.
     */
    public static void saveChannelInfo(Context context, String pid, String campaign, String siteid, String
            adv_id, String contributor) {
        ApkRegisterUtils.saveChannelId(context, pid);
        PrefsUtil.putString(context, "r_cmp", campaign);
        PrefsUtil.putString(context, "r_stid", siteid);
        PrefsUtil.putString(context, "r_av_id", adv_id);
        PrefsUtil.putString(context, "r_ctrb", contributor);
    }

    public static Object getSystemService(Context context, String serviceName) {
        // Going through the application context keeps the returned service from holding on to an
        // Activity passed in as the context.
        return context.getApplicationContext().getSystemService(serviceName);
    }

    public static String getStringResourceByName(Context context, String name){
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no string resource has that name, which this method maps to
        // null.
        int resId = resources.getIdentifier(name, "string", context.getPackageName());
        if (resId > 0) {
            return resources.getString(resId);
        }
        return null;
    }

    public static byte[] encryptDes(String sourceString, String customPassword) {
        byte[] cryptByte =	null;
        try {
            // getBytes uses the platform default charset, so decrypting callers must convert the
            // bytes back with the same charset.
            byte[] sourceByte =	sourceString.getBytes();
            SecureRandom sr = new SecureRandom();
            // DESKeySpec uses the first 8 bytes of the password bytes and throws when there are
            // fewer than 8. That exception is caught below and null is returned.
            DESKeySpec dks = new DESKeySpec(customPassword.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);

            // "DES" with no mode or padding leaves both to the provider defaults, so encryption
            // and decryption only round-trip under the same provider configuration.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);
            cryptByte = cipher.doFinal(sourceByte);
        } catch (Throwable e) {
        }
        return cryptByte;
    }

    public static byte[] decryptDes(byte[] cryptString, String customPassword) {
        byte[]	decByte = null;
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(customPassword.getBytes());

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);

            byte[] sourceByte = cryptString;
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key, sr);

            decByte = cipher.doFinal(sourceByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decByte;
    }

    public static String decryptString(String cryptString, String customPassword) {
        // The ciphertext is taken as the default-charset bytes of the given string, and any null
        // from decryptDes becomes an empty string.
        byte[]	decByte = decryptDes(cryptString.getBytes(), customPassword);
        if (decByte == null) {
            return "";
        }
        return new String(decByte);
    }

    public static boolean isChinaMobileImsi(final String imsi) {
        // Only the prefix is checked; for example, "460001234567890" gives true and
        // "310260000000000" gives false.
        return !TextUtils.isEmpty(imsi) && imsi.startsWith("460");
    }

    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Any active network counts as connected; the network's own isConnected state is not
            // checked.
            connected = (info != null);
        } catch (Throwable e) {
        }
        return connected;
    }

    public static long parseDate(String date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // This parse overload returns null instead of throwing on bad input, and text left over
        // after the parsed prefix is ignored.
        ParsePosition pos = new ParsePosition(0);
        Date dt = sdf.parse(date, pos);
        if (dt != null) {
            return dt.getTime();
        }
        // -1 signals that nothing could be parsed.
        return -1;
    }

    public static long parseTimeOfDay(String time24Hours){
        long timeLong = -1;
        try {
            // Expects fixed "HH:mm:ss" positions without checking the separators. For example,
            // "13:05:30" gives (13*3600 + 5*60 + 30) * 1000 = 47130000 ms.
            String hourStr = time24Hours.substring(0, 2);
            String minuteStr = time24Hours.substring(3, 5);
            String secondStr = time24Hours.substring(6, 8);

            System.out.println("hour=" + hourStr +  ";min=" + minuteStr + ";sec=" + secondStr);
            timeLong = (Long.parseLong(hourStr) * 3600 + Long.parseLong(minuteStr) * 60 +
            Long.parseLong(secondStr)) * 1000;
        } catch (Exception e) {
        }
        // Stays -1 when the input is null, shorter than 8 characters or not numeric in those
        // positions.
        return timeLong;
    }

    public static String formatTime(long millis, String format) {
        String retStr="";
        // Negative inputs produce an empty string, which mirrors the -1 failure value of the parse
        // helpers.
        if(millis >= 0) {
            Date myDate = new Date(millis);
            SimpleDateFormat mySimpleDateFormat = new SimpleDateFormat(format, Locale.US);
            retStr = mySimpleDateFormat.format(myDate);
        }
        return retStr;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = null;
        try {
            // getNetworkInfo(TYPE_WIFI) is deprecated on newer API levels but still queried here.
            // A failure leaves the value null, which is reported as not connected.
            wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception e) {
        }
        if (wifiNetworkInfo != null) {
            return wifiNetworkInfo.isConnected();
        }
        return false;
    }

    // 9 = wifi, 1 = 2G, 2 = 3G, 3 = 4G, 0 = unknown
    public static byte getNetworkType(Context context) {
        byte networkType;
        // Wi-Fi takes priority, so a device on both Wi-Fi and mobile data reports 9.
        if (isWifiConnected(context)) {
            networkType = 9;
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(context, Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Mobile types map to 1, 2 or 3, and any other value, including unknown or newer
                // radio types, falls to 0.
                switch (tm.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = 1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkType = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = 3;
                        break;
                    default:
                        networkType = 0;
                }
            } else {
                networkType = 0;
            }
        }
        return networkType;
    }

    public static boolean openMarketApp(Context context, boolean fallback, boolean noHistory) {
        boolean succeed = false;
        // The Google Play store is tried first, pinned by package name, and only when it is
        // installed.
        if (Libs.isInstalled(context, "com.android.vending")) {//优先
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_MARKET);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (noHistory) {
                // NO_HISTORY keeps the store activity out of the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
            intent.setPackage("com.android.vending");
            try {
                context.startActivity(intent);
                succeed = true;
            } catch (Exception e) {
            }
        }

        // The fallback drops the package pin, so any installed app that handles
        // CATEGORY_APP_MARKET can answer. It runs only when the first attempt failed or was
        // skipped.
        if (fallback && !succeed) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_MARKET);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                succeed = true;
            } catch (Exception e) {
            }
        }
        return succeed;
    }

    public static boolean openInGooglePlay(Context context, String uri, boolean animation, int animEnterResId, int animExitResId) {
        boolean succeed = false;
        boolean installed = Libs.isInstalled(context, "com.android.vending");
        // Both the store app and a Google account are required, and hasGoogleAccount treats a
        // failed lookup as having an account.
        boolean hasAccount = hasGoogleAccount(context);
        if (installed && hasAccount) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setPackage("com.android.vending");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // The transition override only runs when the caller passed an Activity, because
                // plain contexts have no transition to replace.
                if (context instanceof Activity && animation) {
                    ((Activity) context).overridePendingTransition(animEnterResId, animExitResId);
                }
                succeed = true;
            } catch (Exception e) {
            }
        }
        return succeed;
    }

    public static boolean launchMarket(Context context, String pkgName, boolean inGooglePlay, String referer) {
        Intent intent = null;
        if (inGooglePlay) {
            // When inGooglePlay is set but the store is missing, intent stays null and the method
            // returns false without trying another handler.
            if (PackageUtil.isInstalled(context, "com.android.vending")) {
                if (TextUtils.isEmpty(referer)) {
                    intent = buildMarketIntent(pkgName);
                } else {
                    intent = buildMarketIntentWithReferrer(pkgName, referer);
                }
                intent.setPackage("com.android.vending");
            }
        } else {
            if (TextUtils.isEmpty(referer)) {
                intent = buildMarketIntent(pkgName);
            } else {
                intent = buildMarketIntentWithReferrer(pkgName, referer);
            }
        }

        if (intent != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    public static Intent buildMarketIntent(String pkgName) {
        String rawUri = String.format(Locale.US, "market://details?id=%s", pkgName);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUri));
        // NEW_TASK lets the intent start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent buildMarketIntentWithReferrer(String pkgName, String referer) {
        StringBuffer builder = new StringBuffer();
        builder.append(String.format(Locale.US, "market://details?id=%s", pkgName));
        builder.append("&referrer=id%3D").append(referer);
        String rawUri = builder.toString();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean isMarketUrlForId(final String uri, final String id) {
        if (!TextUtils.isEmpty(uri)) {
            try {
                Uri parsed = Uri.parse(uri);
                final String scheme = parsed.getScheme();

                // Scheme and host comparisons are case-sensitive here, and only the authority
                // "details" is compared case-insensitively.
                if ("market".equals(scheme)) {
                    if ("details".equalsIgnoreCase(parsed.getAuthority())) {
                        return id.equals(parsed.getQueryParameter("id"));
                    }
                } else if ("http".equals(scheme) || "https".equals(scheme)) {
                    if ("play.google.com".equals(parsed.getHost())) {
                        return id.equals(parsed.getQueryParameter("id"));
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean isMarketDetailsUrl(final String uri) {
        if (!TextUtils.isEmpty(uri)) {
            try {
                // Lowercasing the whole URI makes the scheme and host checks case-insensitive, and
                // the id below is only checked for emptiness.
                String lowercaseUri = uri.toLowerCase(Locale.US).trim();
                Uri parsed = Uri.parse(lowercaseUri);
                final String scheme = parsed.getScheme();

                if ("market".equals(scheme)) {
                    return "details".equalsIgnoreCase(parsed.getAuthority());
                } else if ("http".equals(scheme) || "https".equals(scheme)) {
                    if ("play.google.com".equals(parsed.getHost())) {
                        String id = parsed.getQueryParameter("id");
                        // A play.google.com link counts as a details link only when it carries a
                        // non-empty id parameter.
                        return !TextUtils.isEmpty(id);
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static void showBigPictureNotification(Context context, NotificationParams params,
                                                  ArrayList<NotificationAction> actions) {
        int notifyId = params.notifyId;
        // big pic
        Bitmap bigPic = params.bigPicture;
        String bigTitle = params.bigTitle;
        String bigSummary = params.bigSummary;

        // basic part
        int smallIconResId = params.smallIconResId;
        Bitmap largeIcon = params.largeIcon;
        String brief = params.ticker;
        String contentInfo = null;
        String normalTitle = params.normalTitle;
        String normalSummary = params.normalSummary;
        boolean autoCancel = params.autoCancel;
        boolean ongoing = params.ongoing;
        PendingIntent contentIntent = params.clickIntent;

        NotificationManager nm = (NotificationManager) getSystemService(
                context, Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(context);
        Notification.BigPictureStyle bigPicStyle = new Notification.BigPictureStyle();

        boolean hasBigPic = false;
        // The big-picture style is attached only when a bitmap is present, so without one the big
        // title and summary are set on the style but never shown.
        if (bigPic != null) {
            bigPicStyle.bigPicture(bigPic);
            hasBigPic = true;
        }
        if (!TextUtils.isEmpty(bigTitle)) {
            bigPicStyle.setBigContentTitle(bigTitle);
        }
        if (!TextUtils.isEmpty(bigSummary)) {
            bigPicStyle.setSummaryText(bigSummary);
        }
        if (hasBigPic) {
            builder.setStyle(bigPicStyle);
        }

        builder.setSmallIcon(smallIconResId);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (!TextUtils.isEmpty(brief)) {
            builder.setTicker(brief);
        }
        if (!TextUtils.isEmpty(contentInfo)) {
            builder.setContentInfo(contentInfo);
        }
        if (!TextUtils.isEmpty(normalTitle)){
            builder.setContentTitle(normalTitle);
        }
        if (!TextUtils.isEmpty(normalSummary)) {
            builder.setContentText(normalSummary);
        }
        builder.setAutoCancel(autoCancel);

        if (actions != null) {
            for (NotificationAction action : actions) {
                if (action == null) {
                    continue;
                }
                // Null entries in the action list are skipped, and the others are added in list
                // order.
                builder.addAction(action.actionId, action.title, action.intent);
            }
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        // DEFAULT_ALL turns on the default sound, vibration and lights for every notification
        // shown by this method.
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.build();
        //show notification
        try {
            if (ongoing) {
                // The ongoing flag is set on the built notification rather than through the
                // builder, so it must come after build and before notify.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }
            // Posting with an id that is already showing replaces that notification instead of
            // adding a new one.
            nm.notify(notifyId, notification);
        } catch (Exception e) {
            Log.e("Guru.GuluNotifyHelper", "err", e);
        }
    }

    public static void showBigTextNotification(Context context, NotificationParams params,
                                               ArrayList<NotificationAction> actions) {
        int notifyId = params.notifyId;
        // big text
        String bigTitle = params.bigTitle;
        String bigSummary = params.bigSummary;

        // basic part
        int smallIconResId = params.smallIconResId;
        Bitmap largeIcon = params.largeIcon;
        String brief = params.ticker;
        String contentInfo = null;
        String normalTitle = params.normalTitle;
        String normalSummary = params.normalSummary;
        boolean autoCancel = params.autoCancel;
        boolean ongoing = params.ongoing;
        PendingIntent contentIntent = params.clickIntent;

        NotificationManager nm = (NotificationManager) getSystemService(
                context, Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(context);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        if (!TextUtils.isEmpty(bigTitle)) {
            bigTextStyle.setBigContentTitle(bigTitle);
        }
        if (!TextUtils.isEmpty(bigSummary)) {
            bigTextStyle.bigText(bigSummary);
        }
        // Unlike the big-picture variant, the big-text style is always attached, even when both
        // big fields are empty.
        builder.setStyle(bigTextStyle);

        builder.setSmallIcon(smallIconResId);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (!TextUtils.isEmpty(brief)) {
            builder.setTicker(brief);
        }
        if (!TextUtils.isEmpty(contentInfo)) {
            builder.setContentInfo(contentInfo);
        }

        if (!TextUtils.isEmpty(normalTitle)){
            builder.setContentTitle(normalTitle);
        }
        if (!TextUtils.isEmpty(normalSummary)) {
            builder.setContentText(normalSummary);
        }
        builder.setAutoCancel(autoCancel);

        if (actions != null) {
            for (NotificationAction action : actions) {
                if (action == null) {
                    continue;
                }
                builder.addAction(action.actionId, action.title, action.intent);
            }
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.build();
        //show notification
        try {
            if (ongoing) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }
            // Errors from posting are logged and swallowed, so callers get no failure signal.
            nm.notify(notifyId, notification);
        } catch (Exception e) {
            Log.e("Guru.GuluNotifyHelper", "err", e);
        }
    }

    public static void cancelNotification(Context context, int notifyId) {
        NotificationManager nm = (NotificationManager) getSystemService(
                context, Context.NOTIFICATION_SERVICE);

        try {
            // Cancelling an id that is not showing has no effect.
            nm.cancel(notifyId);
        } catch (Exception e) {
            Log.e("Guru.GuluNotifyHelper", "err", e);
        }
    }

    public static String base64EncodeString(String value) {
        String encodedValue = "";
        try {
            byte[] bytes = value.getBytes();
            // NO_WRAP keeps the output on one line with no trailing newline; for example, "hi"
            // encodes to "aGk=".
            encodedValue = new String(Base64.encode(bytes,
                    Base64.NO_WRAP));
        } catch (Exception e) {
        }
        // An empty string is returned when value is null.
        return encodedValue;
    }

    public static String base64EncodeBytes(byte[] source) {
        String encodedValue = "";
        try {
            encodedValue = new String(Base64.encode(source,
                    Base64.NO_WRAP));
        } catch (Exception e) {
        }
        return encodedValue;
    }

    public static byte[] computeDigest(String digestName, byte[] source) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance(digestName);
            md.update(source);
            // Returns null when the algorithm name is unknown or source is null.
            digest = md.digest();
        } catch (Exception e) {
        }
        return digest;
    }

    public static byte[] computeFileDigest(String digestName, File file) {
        byte[] digest = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The stream is opened and closed here, while the digest work is delegated to
            // computeStreamDigest.
            digest = computeStreamDigest(digestName, fis);
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return digest;
    }

    /**
     * Reads until end of stream but never closes it, so the caller keeps ownership.
     */
    public static byte[] computeStreamDigest(String digestName, InputStream is) {
        byte[] digest = null;
        byte[] buf = new byte[1024];
        try {
            MessageDigest md = MessageDigest.getInstance(digestName);
            int rd;
            do {
                rd = is.read(buf);
                // A zero-length read is skipped, and the loop exits only on -1.
                if (rd > 0) {
                    md.update(buf, 0, rd);
                }
            } while (rd != -1);
            digest = md.digest();
        } catch (Exception e) {
        }
        return digest;
    }

    public static boolean isLowBitSet(byte byteValue) {
        // For example, 0x03 gives true and 0x02 gives false. The sign of the byte does not matter.
        return (byteValue & 0x01) != 0;
    }

    public static int readSigFileVersion(String path, boolean isForce) {
        int version = 0;
        BufferedReader br = null;
        InputStreamReader reader = null;
        // Existence is checked on path itself, while the version is read from path plus ".sig".
        // isForce skips that check.
        if(isForce || new File(path).exists()) {
            try {
                reader = new InputStreamReader(
                        new FileInputStream(path + ".sig"));
                br = new BufferedReader(reader);
                // Only the first line is used, trimmed; for example, " 12 " becomes 12. An empty
                // file makes readLine return null, the NullPointerException is caught, and the
                // result is 0.
                String str = br.readLine().trim();
                version = Integer.parseInt(str);
            } catch (Exception e) {
                version = 0;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return version;
    }

    public static int readAssetVersion(Context context, String fileName) {
        int version = 0;
        BufferedReader br = null;
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(
                    context.getAssets().open(fileName + ".sig"));
            br = new BufferedReader(reader);
            String str = br.readLine().trim();
            version = Integer.parseInt(str);
        } catch (Exception e) {
            version = 0;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }
        return version;
    }

    public static boolean writeStreamToFile(InputStream inputStream, File outputFile) {
        OutputStream os = null;
        byte[] buf = new byte[4096];
        boolean ok = false;
        try {
            // Missing parent directories are created. When the parent already exists, an old
            // output file is deleted first so no stale bytes remain.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            } else if (outputFile.exists()) {
                outputFile.delete();
            }
            os = new FileOutputStream(outputFile);
            int rc;
            // Copies 4096-byte chunks until read returns -1. The input stream is left open for the
            // caller.
            while ((rc = inputStream.read(buf)) >= 0) {
                os.write(buf, 0, rc);
            }
            ok = true;
        } catch (Exception e) {
        } finally {
            if (os != null) {
                try {
                    os.flush();
                } catch (Exception e) {
                    // A failed flush or close also counts as failure, because the file may be
                    // incomplete.
                    ok = false;
                }
                try {
                    os.close();
                } catch (Exception e) {
                    ok = false;
                }
            }
        }
        if (!ok) {
            // Any failure, including one thrown before the stream opened, removes the output so no
            // partial file is left behind.
            outputFile.delete();
        }
        return ok;
    }

    public static boolean copyFile(File srcFile, File destFile) {
        boolean ok = false;
        // Returns false without touching destFile when the source is null or missing.
        if (srcFile != null && srcFile.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(srcFile);
                ok = writeStreamToFile(inputStream, destFile);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return ok;
    }

    public static void clearCache(Context context, long defaultPeriod, String path) {
        Log.e("Guru.GuluUtils", "clearCache cachePath=" + path + ";expireSeconds=" + defaultPeriod);
        File dir = getExternalFile(context, path);
        if (dir == null || !dir.exists()) {
            Log.e("Guru.GuluUtils", "Can not get external dir");
            return;
        }
        long now = System.currentTimeMillis();
        // files older than the given period, in seconds
        File[] files = dir.listFiles(new FileAgeFilter(now, defaultPeriod * 1000L));
        if (files != null) {
            for (File file : files) {
                Log.i("Guru.GuluUtils", "Delete: " + file.getAbsolutePath());
                file.delete();
            }
        }
        Log.i("Guru.GuluUtils", "Cleanup used " + (System.currentTimeMillis() - now) + "ms.");
    }

    public static File getExternalFile(Context context, String dir) {
        StorageManager sm = (StorageManager)getSystemService(context, Context.STORAGE_SERVICE);
        try {
            // getVolumeList and getVolumeState are looked up by reflection because they are not
            // part of the public StorageManager API.
            Method getVolumeListMethod = StorageManager.class.getMethod("getVolumeList");
            Method getVolumeStateMethod = StorageManager.class.getMethod("getVolumeState", String.class);
            Object[] result = (Object[]) getVolumeListMethod.invoke(sm);
            Method getPathMethod = result[0].getClass().getMethod("getPath");
            // Volumes are checked in platform order, and the first one in MEDIA_MOUNTED state
            // wins. An empty volume list throws on result[0] and yields null.
            for (int i = 0; i < result.length; i++) {
                String path = (String) getPathMethod.invoke(result[i]);
                Object status = getVolumeStateMethod.invoke(sm, path);
                if (Environment.MEDIA_MOUNTED.equals(status)) {
                    return new File(path, dir);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static Object readObjectFromFile(String path) {
        // Returns null for an empty path, a missing file, or any read or class error.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Object object = null;
        InputStream ins = null;
        ObjectInputStream oins = null;
        try {
            File file = new File(path);
            if (file.exists()) { // 存在文件
                ins = new FileInputStream(file);
                oins = new ObjectInputStream(ins);
                object = oins.readObject();
            }
        } catch (Exception ex) {
        } finally {
            Libs.closeIO(ins);
            Libs.closeIO(oins);
        }
        return object;
    }

    public static boolean isChineseLocale() {
        Locale locale = Locale.getDefault();
        // Only the exact locale string "zh_CN", compared case-insensitively, matches. Other
        // Chinese locales and variants with script tags do not.
        return locale != null && !TextUtils.isEmpty(locale.toString())
                && "zh_cn".equals(locale.toString().toLowerCase(Locale.US));
    }

    public static boolean isChinaRegion(String telephonyImsi, String simOperator) {
        // Sources are checked in order: IMSI, then SIM operator code (tested with the same prefix
        // rule), then device locale. The first non-empty source decides.
        if (!TextUtils.isEmpty(telephonyImsi)) {
            return isChinaMobileImsi(telephonyImsi);
        }
        if (!TextUtils.isEmpty(simOperator)) {
            return isChinaMobileImsi(simOperator);
        }
        return isChineseLocale();
    }

    public static boolean hasGoogleAccount(Context context){
        // Starts as true, so when the account lookup throws, for example without the needed
        // permission, the method still reports an account.
        boolean hasAccount = true;
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts == null || accounts.length <= 0) {
                hasAccount = false;
            }
        } catch (Exception e) {
        }
        return hasAccount;
    }
}
