/*
 * Resolves SDK settings by looking in a private SharedPreferences file first and falling back to
 * the same key in the properties asset named by TelneVelSdk.CONFIG_PROPERTIES, reading the asset
 * anew on each call that finds no stored value.
 */
package com.telnevel.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.telnevel.sdk.TelneVelSdk;

/**
 * SDK settings kept in preferences; a setting not stored there comes from the assets'
 * config.properties.
 */
public class SdkSettingsStore {

    private static final String TAG = "SdkSettingsStore";
    private static final String PREFS_NAME = "telnevel_settings";
    private static final String KEY_UPGRADE_URL = "upgrade_url";

    /**
     * Lazy singleton created under the class lock; the first call's context is the one kept, and
     * later contexts are ignored.
     */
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
        // An empty stored value counts as unset, so only a non-empty preference overrides the
        // asset.
        if (TextUtils.isEmpty(url)) {
            url = readConfig(KEY_UPGRADE_URL);
        }
        return url;
    }

    private String readConfig(String key) {
        try {
            // A missing or unreadable asset is logged and yields null, so getUpgradeUrl returns
            // null when neither source has the key.
            return Utility.loadPropertyFile(context, TelneVelSdk.CONFIG_PROPERTIES).getProperty(key);
        } catch (Exception e) {
            Log.e(TAG, "read config.properties", e);
        }
        return null;
    }
}
