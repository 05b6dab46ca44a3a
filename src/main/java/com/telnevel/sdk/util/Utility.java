package com.telnevel.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.telnevel.sdk.TelneVelSdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import unnamed.HexUtil;

/**
 * Static helpers shared by the SDK: app info, property files, query strings, URIs and JSON fields.
 */
public final class Utility {

    static final String LOG_TAG = "TelneVelSdk.Utility";

    private Utility() {
    }

    /**
     * The value as text (an object or array as its JSON text); def when the object is null or the
     * key is absent or JSON null.
     */
    public static String getJSonFieldString(JSONObject json, String key, String def) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return def;
        }
        return json.optString(key, def);
    }

    /**
     * Null when the key is absent.
     */
    public static String getJSonFieldString(JSONObject json, String key) {
        return getJSonFieldString(json, key, null);
    }

    public static int getJSonFieldInt(JSONObject json, String key, int def) {
        if (json == null || key == null) {
            return def;
        }
        return json.optInt(key, def);
    }

    /**
     * 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The Wi-Fi MAC address, or null when it cannot be read.
     */
    public static String getLocalMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            return info != null ? info.getMacAddress() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static Properties loadPropertyFile(Context context, String fileName) throws IOException {
        return loadPropertyFile(context, fileName, new Properties());
    }

    /**
     * Reads the asset file into the given properties; keys the caller already set keep their
     * values. A missing asset throws.
     */
    public static Properties loadPropertyFile(Context context, String fileName, Properties properties)
            throws IOException {
        Properties fileProperties = new Properties();
        InputStream in = context.getAssets().open(fileName);
        try {
            fileProperties.load(in);
        } finally {
            in.close();
        }
        for (String key : fileProperties.stringPropertyNames()) {
            if (!properties.containsKey(key)) {
                properties.put(key, fileProperties.getProperty(key));
            }
        }
        return properties;
    }

    /**
     * Adds the SDK's ids (once initialized) and the encoded common parameters to the bundle.
     */
    public static void addCommonParameters(Context context, Bundle params) {
        TelneVelSdk sdk = TelneVelSdk.getInstance();
        if (sdk.isInitialized()) {
            params.putString("androidId", sdk.getAndroidId());
            params.putString("clientId", sdk.getClientId());
            params.putString("app_id", sdk.getApplicationId());
        }
        params.putString("apusCommonParams", sdk.getEncodedCommonParamters(context));
    }

    /**
     * "?k1=v1&k2=v2" with keys and values URL-encoded, a null value as empty; "" for a null or
     * empty bundle.
     */
    public static String buildParameters(Bundle params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                appendParameter(sb, key, params.get(key));
            }
        }
        return sb.toString();
    }

    /**
     * As buildParameters(Bundle); values of any type are sent as their text.
     */
    public static String buildParameters(Map params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                appendParameter(sb, String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return sb.toString();
    }

    private static void appendParameter(StringBuilder sb, String key, Object value) {
        sb.append(sb.length() == 0 ? '?' : '&');
        sb.append(encode(key)).append('=').append(encode(value == null ? "" : String.valueOf(value)));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static Uri buildUri(String scheme, String authority, String path, Bundle params) {
        Uri.Builder builder = new Uri.Builder().scheme(scheme).encodedAuthority(authority).encodedPath(path);
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                builder.appendQueryParameter(key, value == null ? "" : String.valueOf(value));
            }
        }
        return builder.build();
    }

    /**
     * MD5 (lower-case hex) of "k1=v1&k2=v2&...&keyName=secret": every parameter but "sign", keys in
     * ascending order, a null value as empty, the secret last under keyName.
     */
    public static String buildParametersSignature(Bundle params, String keyName, String secret) {
        List<String> keys = new ArrayList<String>(params.keySet());
        keys.remove("sign");
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            Object value = params.get(key);
            sb.append(key).append('=').append(value == null ? "" : String.valueOf(value)).append('&');
        }
        sb.append(keyName).append('=').append(secret);
        try {
            return HexUtil.bytesToHex(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
