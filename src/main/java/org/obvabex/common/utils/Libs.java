/*
 * Static Android helpers: closing cursors, streams and bitmaps without throwing, starting
 * activities from intents with fallbacks, checking installed packages, and writing serialized
 * objects to disk; many methods simply pass their arguments to GuluUtils and return its result.
 * Activity launches made through launchActvity report failure as false instead of throwing, and
 * goMarketWithPackageName uses that result to choose its fallback URL. The ApkRegisterUtils code
 * calls closeIO in a finally block after reading an asset.
 */
package org.obvabex.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import unnamed.GuluUtils;

public class Libs {
    private static final String TAG = "Libs";
    private static final boolean DEBUG = false;

    /**
     * Accepts null and swallows any exception from close, so it can be called from a finally block
     * without hiding the original exception.
     */
    public static void closeCursor(Cursor cursor) {
        if (null != cursor) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same rule as closeCursor, for any Closeable: null is ignored and close failures are dropped.
     */
    public static void closeIO(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    public static String getCurrentProcessName() {
        return GuluUtils.getProcessName();
    }

    public static String DES_decrypt(String checkCode, String desPassword) {
        return GuluUtils.decryptString(checkCode, desPassword);
    }

    public static byte[] DES_decrypt(byte[] mFileName, String desPassword) {
        return GuluUtils.decryptDes(mFileName, desPassword);
    }

    public static byte[] DES_encrypt(String mFileName, String mPackageName) {
        return GuluUtils.encryptDes(mFileName, mPackageName);
    }

    public static String encodeBase64(String text) {
        return GuluUtils.base64EncodeString(text);
    }

    public static String encodeBase64(byte[] bytes) {
        return GuluUtils.base64EncodeBytes(bytes);
    }

    public static final int KEY_FUNC_PLUS = 81;

    /**
     * Any key other than KEY_FUNC_PLUS (81) returns the empty string. For 81 it builds an 8-byte
     * array, rewrites its fourth byte, and turns the array into a String using the platform
     * default charset.
     */
    public static String getDesKey(int key) {
        String retStr = "";
        if (KEY_FUNC_PLUS == key) {
            byte[] keys;
            // placeholder key bytes
            keys = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            // the fourth byte is replaced by the product of its two nibbles
            int tmp;
            tmp = keys[3];
            // The byte is sign-extended when read into tmp, and the masks undo that. For example,
            // byte 0xA3 gives tmp = -93; (-93 >> 4) is -6, and -6 & 0x0f is 10; 0x3 is 3; so the
            // stored byte becomes 30.
            tmp = ((tmp >> 4) & 0x0f) * (tmp & 0x0f);
            keys[3] = (byte) tmp;
            retStr = new String(keys);
        }
        return retStr;
    }

    public static boolean openGooglePlay(Context context, boolean fallback, boolean noHistory) {
        return GuluUtils.openMarketApp(context, fallback, noHistory);
    }

    public static boolean goMarketWithPackageName(Context context,
                                                  String packageName, boolean specifyGooglePlay, String toastWords) {
        Uri uri = Uri.parse(String.format(Locale.US,
                "market://details?id=%s", packageName));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (specifyGooglePlay) {
            intent.setPackage("com.android.vending");
        }
        boolean success = launchActvity(context, intent, true);
        if (!success) {
            uri = Uri.parse(String
                    .format(Locale.US,
                            "http://play.google.com/store/apps/details?id=%s",
                            packageName));
            intent = new Intent(Intent.ACTION_VIEW, uri);
            success = launchActvity(context, intent, true);
            if (!success && !TextUtils.isEmpty(toastWords)) {
                Toast.makeText(context, toastWords, Toast.LENGTH_SHORT).show();
            }
        }
        return success;
    }

    public static boolean isMatchMarketSchema(final String text) {
        return GuluUtils.isMarketDetailsUrl(text);
    }

    public static boolean isNationSource(Context ctx, String telephonyImsi, String simOperator) {
        return GuluUtils.isChinaRegion(telephonyImsi, simOperator);
    }

    public static boolean isCNLang() {
        return GuluUtils.isChineseLocale();
    }

    public static boolean goMarkteSpecifyGP(Context context, String url,
                                            boolean animation, int animEnterResId, int animExitResId) {
        return GuluUtils.openInGooglePlay(context, url, animation, animEnterResId, animExitResId);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. That
     * exception, and any other, leaves installed false. A null PackageManager also gives false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        boolean installed = false;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            } catch (Exception e) {
            }
            if (packageInfo != null) {
                installed = true;
            }
        }
        return installed;
    }

    public static boolean hasGoogleAccount(Context ctx) {
        return GuluUtils.hasGoogleAccount(ctx);
    }

    /**
     * Checks for the same package id that goMarketWithPackageName pins its market intent to.
     */
    public static boolean hasGoogleClient(Context context) {
        return isInstalled(context, "com.android.vending");
    }

    public static boolean assertPackage(String packageName, String assertPkgName) {
        return GuluUtils.isMarketUrlForId(packageName, assertPkgName);
    }

    /**
     * The NEW_TASK flag is added to the caller's own intent. Android needs it when the context is
     * not an Activity. Any exception from startActivity, such as no activity matching the intent,
     * makes the method return false.
     */
    public static boolean launchActvity(Context mContext, Intent mIntent,
                                        boolean willNewTask) {
        boolean stared = true;
        try {
            if (willNewTask) {
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(mIntent);
        } catch (Exception e) {
            stared = false;
        }
        return stared;
    }

    public static boolean handleUrlBySystem(Context context, String urlLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink));
        return launchActvity(context, intent, true);
    }

    /**
     * Skips null and already-recycled bitmaps, and swallows any exception from recycle.
     */
    public static void safeRecycleBitmap(Bitmap bitmap) {
        try {
            if (null != bitmap) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing for an empty path or a null object, and returns whether the object was written.
     * The object is first written to a temporary file beside the target, so a failed write keeps
     * the old file.
     */
    public static boolean writeToDisk(String path, Object obj) {
        boolean written = false;
        if (!TextUtils.isEmpty(path) && null != obj) {
            ObjectOutputStream out = null;
            try {
                File file = new File(path);
                // The temporary file is the target path with ".tmp" appended, for example
                // "/data/x.obj" becomes "/data/x.obj.tmp". Because it sits in the same directory,
                // renameTo moves it within one filesystem.
                File temp = new File(path + ".tmp");
                out = new ObjectOutputStream(
                        new FileOutputStream(temp));
                out.writeObject(obj);
                // Closing here flushes the serialized bytes before the rename. The close in the
                // finally block covers the path where writeObject throws, for example for a
                // non-Serializable object, which is caught as a Throwable and leaves written
                // false.
                out.close();
                if (file.exists()) {
                    // The old file is removed only once the new object is complete.
                    file.delete();
                }
                // The result reflects only whether the rename succeeded.
                written = temp.renameTo(file);
            } catch (Throwable e) {
            } finally {
                Libs.closeIO(out);
                Libs.closeIO(null);
            }
        }
        return written;
    }

    public static Object readFromDisk(String path) {
        return GuluUtils.readObjectFromFile(path);
    }

    /**
     * Like handleUrlBySystem, but setFlags replaces any existing flags with NEW_TASK. Every
     * exception, including one from parsing or starting the activity, turns into a false result.
     */
    public static final boolean loadUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {

        }
        // 跳转失败
        return false;
    }

}
