package com.lanvavik.sdk.im;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.SdkUtils;

/**
 * SDK管理类
 *
 */
public class SdkManager {
    private static Context sContext;
    private static IConfiguration sConfig;
    /** The application context the connectivity receiver is registered with. */
    private static Context sNetworkContext;
    private static IConfiguration sDefaultConfig = new IConfiguration() {

        @Override
        public String getBuild() {
            return "1.0.1.1000";
        }

        @Override
        public String getAppId() {
            return String.valueOf(1000);
        }

        @Override
        public int getClientType() {
            return Constants.UTYPE_OFFICIAL;
        }

        @Override
        public String getClientId() {
            return "111111";
        }

        @Override
        public String getMccCountryCode() {
            return "460";
        }

        @Override
        public String getGoogleClientId() {
            return "YOUR_GOOGLE_CLIENT_ID";
        }

        @Override
        public int getVersionCode() {
            return 1;
        }

        @Override
        public String getSourceApp() {
            return null;
        }
    };

    /**
     * A null config leaves any previously set configuration in place, or sets the built-in default
     * when none is set yet. The database authority is set up on every call. One connectivity
     * receiver per application sends the network-available event when the network is back.
     */
    public static void init(Context context, IConfiguration config) {
        sContext = context;
        if (config != null) {
            sConfig = config;
        } else if (sConfig == null) {
            sConfig = sDefaultConfig;
        }

        initDB();

        Context app = context.getApplicationContext();
        if (app != sNetworkContext) {
            sNetworkContext = app;
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (SdkUtils.isNetworkAvailable(context)) {
                        GlobalEventNotificationApi.sendNotification(context,
                                GlobalEventNotificationApi.EVENT_TYPE_NETWORK_AVAILABLE, null);
                    }
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private static void initDB() {
        // Without a configuration, the database authority is left untouched. "mypackage" is used
        // only when no context is available.
        if (sConfig != null) {
            String pkg = "mypackage";
            if (getAppContext() != null) {
                pkg = getAppContext().getPackageName();
            }

            // Update message db name, in order to avoid message db conflict across different package.
            DbProvider.AUTHORITY = pkg + Constants.MESSAGEPROIVDER_AUTH;

            // ReInit SDK database.
            DbProvider.updateDBUri();
        }
    }

    /**
     * Returns the context as-is if it is the Application, otherwise its application context. The
     * result is null before init.
     */
    public static Context getAppContext() {
        if (null == sContext)
            return null;
        if (sContext instanceof Application)
            return sContext;
        else
            return sContext.getApplicationContext();
    }

    public static IConfiguration getConfig() {
        return sConfig;
    }
}
