/*
 * Builds the Guru library config. The constructor forwards identity and UI settings to the
 * superclass and stores the cache directory in the static GuruConfigValues holder. create then
 * applies that directory, enables registration and names the statistics and toast classes before
 * delegating. Because the holder is static, create uses the directory from the most recent
 * constructor call on any instance.
 */
package com.telnevel.sdk.guru;

import android.content.Context;

import org.ralvitix.GuruLibConfigParam;

public final class GuruConfigBuilder extends GuruLibConfigParam.Builder {

    public GuruConfigBuilder(Context context,
                             String packageName,
                             String versionName,
                             short uiVersion, boolean supportApkChannel, String cacheDir) {
        super(context, packageName, versionName, uiVersion, supportApkChannel);
        GuruConfigValues.cacheDir = cacheDir;
    }

    @Override
    public final GuruLibConfigParam create() {

        setExternalCacheDir(GuruConfigValues.cacheDir);
        setSupportRegister(true);
        setGuruStatisticsClass(BoosterGuruStatistics.class);
        setGuruUiUtilitiesClass(ToastUiUtilities.class);

        return super.create();
    }

    public static final class GuruConfigValues {
        public static String versionName;
        public static String packageName;
        public static short uiVersion;
        public static boolean supportApkChannel;
        public static String cacheDir;
    }
}
