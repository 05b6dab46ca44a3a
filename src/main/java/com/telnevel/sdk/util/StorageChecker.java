package com.telnevel.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

/**
 * Tells whether external storage can be used and whether the app holds a permission.
 */
public final class StorageChecker {

    private static StorageChecker sInstance;

    final Context context;

    private StorageChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized StorageChecker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StorageChecker(context);
        }
        return sInstance;
    }

    /**
     * Mounted read-write and the app may write to it.
     */
    public boolean isExternalStorageUsable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Checked against the context of the first getInstance call; false before that.
     */
    public static boolean hasPermission(String permission) {
        return sInstance != null
                && sInstance.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
