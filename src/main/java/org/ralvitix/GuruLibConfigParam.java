/*
 * Holds the settings the library is loaded with. A Builder takes the product id, package and
 * version names and APK channel flag up front, plus an optional cache directory, register and
 * statistics flags and two implementation classes, and create() copies them into final fields.
 * GuruLibLoader.loadGuruLib calls checkParamInitSuccess before keeping the object, so missing
 * values surface at load time. The two newInstance methods build a fresh statistics or UI helper
 * from the configured classes by reflection on each call.
 */
package org.ralvitix;

import android.content.Context;
import android.util.Log;

import org.ralvitix.openapi.AbstractGuruStatistics;
import org.ralvitix.openapi.AbstractGuruUiUtilities;

/**
 * GuruLib初始化时配置，配置，配置，重要的事情说三遍
 */
public final class GuruLibConfigParam {

    public static final String TAG = "Guru.LibConfigParam";
    /**
     * 初始化时传入context的ApplicationContext
     */
    public final Context mContext;
    /**
     * 产品ID
     */
    public final short PRODUCTID;
    /**
     * 包名
     */
    public final String PACKAGE_NAME;
    /**
     * 版本名
     */
    public final String VERSION_NAME;
    /**
     * 缓存目录
     */
    public final String EXTERNAL_CACHE_DIR;
    /**
     * 是否支持APK渠道
     */
    public final boolean SUPPORT_APK_CHANNEL;
    /**
     * 是否支持注册
     */
    public final boolean SUPPORT_REGISTER;
    /**
     * 是否支持统计
     */
    public final boolean SUPPORT_STAT;
    /**
     * 统计工具类，由newInstanceGuruStatistics实例化
     */
    public final Class<? extends AbstractGuruStatistics> GuruStatisticsClass;
    /**
     * UI工具类，由newInstanceGuruUiUtilities实例化
     */
    public final Class<? extends AbstractGuruUiUtilities> GuruUiUtilitiesClass;

    /**
     * The application context is taken from the given context, so this config, which the loader
     * keeps in a static field, does not retain an Activity or other short-lived context.
     */
    private GuruLibConfigParam(Context context, Builder clientSdkInitParam) {
        mContext = context.getApplicationContext();
        PACKAGE_NAME = clientSdkInitParam.PACKAGE_NAME;
        VERSION_NAME = clientSdkInitParam.VERSION_NAME;
        EXTERNAL_CACHE_DIR = clientSdkInitParam.EXTERNAL_CACHE_DIR;
        SUPPORT_APK_CHANNEL = clientSdkInitParam.SUPPORT_APK_CHANNEL;
        SUPPORT_REGISTER = clientSdkInitParam.SUPPORT_REGISTER;
        PRODUCTID = clientSdkInitParam.PRODUCTID;
        GuruStatisticsClass = clientSdkInitParam.GuruStatisticsClass;
        GuruUiUtilitiesClass = clientSdkInitParam.GuruUiUtilitiesClass;
        SUPPORT_STAT = clientSdkInitParam.SUPPORT_STAT;
    }

    /**
     * Builds a new object through the class's no-argument constructor on every call. Any
     * exception, including a NullPointerException when no class was set, is logged and then leads
     * to the RuntimeException below, so callers never receive null.
     */
    public final AbstractGuruStatistics newInstanceGuruStatistics() {
        AbstractGuruStatistics result = null;
        try {
            result = GuruStatisticsClass.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "err", e);
        }
        if (result == null) {
            throw new RuntimeException("newInstanceGuruStatistics error!");
        }
        return result;
    }

    /**
     * After a successful load this class is non-null, so a failure here comes from constructing
     * it, such as a missing public no-argument constructor.
     */
    public final AbstractGuruUiUtilities newInstanceGuruUiUtilities() {
        AbstractGuruUiUtilities result = null;
        try {
            result = GuruUiUtilitiesClass.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "err", e);
        }
        if (result == null) {
            throw new RuntimeException("newInstanceGuruUiUtilities error!");
        }
        return result;
    }

    @Override
    public final String toString() {
        // Starts from Object's class-name-and-hash form. The context and the UI class are left out
        // of the appended fields.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("{PACKAGE_NAME:").append(PACKAGE_NAME).append(", VERSION_NAME:").append(VERSION_NAME).append(", EXTERNAL_CACHE_DIR:").append(EXTERNAL_CACHE_DIR).append(
                ",SUPPORT_APK_CHANNEL:").append(SUPPORT_APK_CHANNEL).append(",SUPPORT_REGISTER:").append(SUPPORT_REGISTER).append(",SUPPORT_STAT:").append(SUPPORT_STAT)
                .append(",PRODUCTID:").append(PRODUCTID).append(",GuruStatisticsClass:").append(GuruStatisticsClass).append("}");
        return sb.toString();
    }

    /**
     * Requires the package name, version name, cache directory and UI class to be non-null. The
     * statistics class may stay null here and fails only once newInstanceGuruStatistics is called.
     */
    final void checkParamInitSuccess() {
        boolean success = PACKAGE_NAME != null && VERSION_NAME != null && EXTERNAL_CACHE_DIR != null && GuruUiUtilitiesClass != null;
        if (!success) {
            throw new RuntimeException("check init GuruLibConfigParam fail!");
        }
    }

    /**
     * The five constructor arguments are fixed. The setters return this for chaining and may run
     * in any order or repeatedly, with the last value kept.
     */
    public static class Builder {

        protected final Context mContext;
        private final String PACKAGE_NAME;
        private final String VERSION_NAME;
        private final short PRODUCTID;
        private final boolean SUPPORT_APK_CHANNEL;
        private boolean SUPPORT_REGISTER;
        public boolean SUPPORT_STAT;
        private Class<? extends AbstractGuruStatistics> GuruStatisticsClass;
        private Class<? extends AbstractGuruUiUtilities> GuruUiUtilitiesClass;
        private String EXTERNAL_CACHE_DIR;

        /**
         * Register and statistics support default to false. The cache directory and both classes
         * stay null until their setters run.
         */
        public Builder(Context context, String packageName, String versionName, short productId, boolean supportApkChannel) {
            mContext = context;
            PACKAGE_NAME = packageName;
            VERSION_NAME = versionName;
            PRODUCTID = productId;
            SUPPORT_APK_CHANNEL = supportApkChannel;
            SUPPORT_REGISTER = false;
            SUPPORT_STAT = false;
        }

        public Builder setGuruStatisticsClass(Class<? extends AbstractGuruStatistics> guruStatistics) {
            GuruStatisticsClass = guruStatistics;
            return this;
        }

        public Builder setGuruUiUtilitiesClass(Class<? extends AbstractGuruUiUtilities> guruUiUtilities) {
            GuruUiUtilitiesClass = guruUiUtilities;
            return this;
        }

        public Builder setExternalCacheDir(String cacheDir) {
            EXTERNAL_CACHE_DIR = cacheDir;
            return this;
        }

        public Builder setSupportRegister(boolean supportRegister) {
            SUPPORT_REGISTER = supportRegister;
            return this;
        }

        public Builder setSupportStat(boolean supportStat) {
            SUPPORT_STAT = supportStat;
            return this;
        }

        /**
         * Does no validation, so a builder without a cache directory or UI class still yields an
         * object, which fails only when passed to loadGuruLib.
         */
        public GuruLibConfigParam create() {
            return new GuruLibConfigParam(mContext, this);
        }
    }
}
