package com.wasp.sdk.push;

import android.content.Context;

/**
 * Holds the push SDK's context and configuration.
 */
public class PushSdkManager {
    private static Context sContext;
    private static IConfiguration sConfig;

    /**
     * A null config leaves any previously set configuration in place.
     */
    public static void init(Context context, IConfiguration config) {
        sContext = context.getApplicationContext();
        if (config != null) {
            sConfig = config;
        }
    }

    public static IConfiguration getConfig() {
        return sConfig;
    }
}
