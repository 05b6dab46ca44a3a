package com.telnevel.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * SDK settings kept in preferences; a setting not stored there comes from the assets'
 * config.properties.
 */
public class SdkSettingsStore {

    private static final String TAG = "SdkSettingsStore";
    private static final String PREFS_NAME = "telnevel_settings";
    private static final String KEY_UPGRADE_URL = "upgrade_url";

    private static SdkSettingsStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SdkSettingsStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SdkSettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SdkSettingsStore(context);
        }
        return instance;
    }

    public String getUpgradeUrl() {
        String url = prefs.getString(KEY_UPGRADE_URL, null);
        if (TextUtils.isEmpty(url)) {
            url = readConfig(KEY_UPGRADE_URL);
        }
        return url;
    }

    private String readConfig(String key) {
        InputStream in = null;
        try {
            in = context.getAssets().open("config.properties");
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key);
        } catch (Exception e) {
            Log.e(TAG, "read config.properties", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }
}
