/*
 * Builds and clears the SDK's file cache directories. External storage is used when StorageChecker
 * reports it usable; otherwise the paths sit under the app's internal files directory. Each path
 * ends in a slash, and its directory is created on demand. getCachePath places a "cache/" folder
 * under the TelneVel root (on external storage also under the package name) and adds an optional
 * child folder. clearCache removes that whole tree through deleteFileAndFolder.
 */
package com.telnevel.sdk.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class CacheUtil {

    private static final String TAG = "CacheUtil";
    final static String ROOT_NAME_IN_SLASH = "/TelneVel/";
    final static String ROOT_NAME = "TelneVel";

    /**
     * Returns the root with a trailing slash. The result of mkdirs is not checked.
     */
    public static String getCacheRoot(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + ROOT_NAME_IN_SLASH;
        StorageChecker sc = StorageChecker.getInstance(context);
        if (sc.isExternalStorageUsable()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + ROOT_NAME_IN_SLASH;
        }

        File root = new File(path);
        if (!root.exists()) root.mkdirs();

        return path;
    }

    public static String getCachePath(Context ctx, String child) {
        String path = ctx.getFilesDir().getAbsolutePath() + ROOT_NAME_IN_SLASH + "cache/";
        StorageChecker sc = StorageChecker.getInstance(ctx);
        try {
            // The external path also requires READ_EXTERNAL_STORAGE here, a check getCacheRoot
            // does not make.
            if (sc.isExternalStorageUsable()
                    && StorageChecker.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + ROOT_NAME_IN_SLASH
                        + sc.context.getPackageName() + "/cache/";
            }
        } catch (Throwable e) {
            // Keep the internal storage path.
        }

        // Example: child "images" gives ".../cache/images/". A null or empty child returns the
        // cache folder itself, which clearCache relies on.
        if (!TextUtils.isEmpty(child)) {
            path += child + "/";
        }

        File root = new File(path);
        if (!root.exists()) root.mkdirs();

        return path;
    }

    public static String getImageCachePath(Context ctx) {
        return getCachePath(ctx, "images");
    }

    public static void clearCache(Context ctx) throws Throwable{
        String path = getCachePath(ctx, null);
        deleteFileAndFolder(new File(path));
    }

    /**
     * Empties a folder tree but keeps every directory, including the folder itself, while a plain
     * file passed in is deleted. The results of delete calls are ignored.
     */
    public static void deleteFilesInFolder(File folder) throws Throwable {
        if (folder == null || !folder.exists()) return;

        if (folder.isFile()) {
            folder.delete();
        } else {
            String[] subFiles = folder.list();
            if (subFiles != null && subFiles.length > 0) {
                for (String file : subFiles) {
                    File f = new File(folder, file);
                    if (f.isDirectory()) {
                        deleteFilesInFolder(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes depth-first, children before the folder, because File.delete removes only empty
     * directories.
     */
    public static void deleteFileAndFolder(File folder) throws Throwable {
        if (folder == null || !folder.exists()) return;

        if (folder.isFile()) {
            folder.delete();
        } else {
            String[] subFiles = folder.list();
            if (subFiles == null || subFiles.length <= 0) {
                folder.delete();
            } else {
                for (String file : subFiles) {
                    File f = new File(folder, file);
                    if (f.isDirectory()) {
                        deleteFileAndFolder(f);
                    } else {
                        f.delete();
                    }
                }

                folder.delete();
            }
        }
    }

}
