/*
 * Sets up the Guru library once per process and reports registration to a BoosterRegisterCallBack.
 * The first initGuru call that names the running app's own package does the setup. It loads the
 * library with a config built from the options map, creates the operator with its update-file
 * handler and upgrade client builder, and then sets the static initialized flag. Later calls ask
 * the existing operator to register again. registerFinishReceiver separately listens for a local
 * broadcast and reports success each time one arrives.
 */
package com.telnevel.sdk.guru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.telnevel.sdk.util.Utility;

import java.util.Map;

import org.ralvitix.GuruLibLoader;

public final class BoosterGuruLoader {

    private static String TAG = "BoosterGuruMain";

    private static boolean initialized = false;

    public static void initGuru(Context context, String packageName, Map options,
            BoosterRegisterCallBack callback) {
        // The flag is set only at the end of setup, so a call that returns early for a wrong
        // package leaves it false, and a later call can still initialize.
        if (initialized) {
            // 已初始化时手动触发一次应用注册流程
            GuruLibLoader.getInstance().mGuruLibOperator.manualDoRegisterApp(false);
        } else {
            String currentPackageName = context.getPackageName();
            // A null or different package name returns without setup and without notifying the
            // callback.
            if (packageName == null || !currentPackageName.equals(packageName))
                return;

            Object eui = options.get("UIVERSION");
            // The cast unboxes, so a UIVERSION entry must be an Integer or this throws; a missing
            // key falls back to 240, and the value is later narrowed to short.
            final int euiVersion = eui != null ? (int)eui : 240;

            Object supportChannel = options.get("SUPPORT_APK_CHANNEL");
            // A missing key means true; a present value must be a Boolean for the cast to succeed.
            final boolean supportApkChannel = supportChannel != null ? (boolean)supportChannel : true;

            Object cache = options.get("GURU_CACHE_DIR");
            // A present value must be a String; a missing key uses the fixed default path.
            final String cacheDir = cache != null ? (String) cache : "/lanvavik/flashtorch/cache";

            GuruLibLoader.loadGuruLib(
                    new GuruConfigBuilder(context, currentPackageName,
                            Utility.getVersionName(context),(short)euiVersion, supportApkChannel, cacheDir).create());

            // 初始化GuruLibOperator
            BoosterCloudUpdateFile cloudUpdateFile = new BoosterCloudUpdateFile();

            BoosterUpgradeClientInfoBuilder builder = new BoosterUpgradeClientInfoBuilder(context);

            BoosterGuruLibOperator mGuruLibOperator = new BoosterGuruLibOperator(context, cloudUpdateFile, builder);
            mGuruLibOperator.setCallback(callback);
            // The operator is installed before the flag is set, so if this call throws,
            // initialized stays false.
            GuruLibLoader.getInstance().initGuruLibOperator(mGuruLibOperator);
            initialized = true;
        }
    }

    private static boolean isInitialized() {
        return initialized;
    }

    private static void markInitialized(boolean done) {
        BoosterGuruLoader.initialized = true;
    }

    public static void registerFinishReceiver(final Context context, final BoosterRegisterCallBack callback) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.apus.launcher.action.REGRF");

            try {
                LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        // Every broadcast with this action creates a new success result while the
                        // receiver stays registered, so the callback can fire more than once.
                        if (callback != null) {
                            BoosterRegisterResult result = new BoosterRegisterResult(0,"Registered finished.", "{}");
                            callback.onSuccess(result);
                        }
                    }
                }, intentFilter);
            } catch (Exception exception) {
                callback.onFailure(exception, -11, "Failed to register BroadcastReceiver.");
            }
    }
}
