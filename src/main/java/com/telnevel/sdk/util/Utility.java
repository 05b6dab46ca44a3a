package com.telnevel.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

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
import org.obvabex.common.utils.PackageUtil;

import unnamed.GuluUtils;
import unnamed.HexUtil;

/**
 * Static helpers shared by the SDK: process and app info, property files, query strings, URIs and
 * JSON fields.
 */
public class Utility {

    private static final String TAG = "Utility";

    /**
     * Name of the process this code runs in, looked up among the running processes by pid; null
     * when it is not listed.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * The app's versionName from its package info; null when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            Log.e(TAG, "getVersionName", e);
        }
        return null;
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
        return PackageUtil.getSelfVersionCode(context);
    }

    /**
     * The Wi-Fi MAC address, or null when it cannot be read.
     */
    public static String getLocalMacAddress(Context context) {
        return GuluUtils.getMacAddress(context);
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
