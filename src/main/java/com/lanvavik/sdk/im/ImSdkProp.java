/*
 * Loads network settings, mainly server host names per subsystem, once per process from
 * im_global.prop. The file is opened from the app's private files or from the bundled asset,
 * whichever a version number in a companion ".sig" file favours. getInstance builds the singleton
 * on first use. Any load failure leaves the properties empty, so getters return null or their
 * defaults. Host getters choose between numbered keys such as user_host1 and user_host2 according
 * to the current time.
 */
package com.lanvavik.sdk.im;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 联网配置属性文件
 */
public class ImSdkProp {

    private static final String TAG = "ImSdkProp";
    private static final boolean DEBUG = false;

    private final Properties mProperties = new Properties();
    /**
     * Created once by getInstance and never replaced.
     */
    private static ImSdkProp mGlobalProp;

    private static final String PROP_FILE = "im_global.prop";

    private static final String USER_SYSTEM_URL = "user_host";
    private static final String MESSAGE_SYSTEM_URL = "message_host";
    private static final String RELATION_SYSTEM_URL = "relation_host";
    private static final String UPLOAD_SYSTEM_URL = "upload_host";
    /**
     * A version file is named by appending this suffix, e.g. im_global.prop.sig. Its first line
     * holds an integer version.
     */
    public static final String SIG_EXT = ".sig";

    /**
     * Exceptions are swallowed, so a missing or unreadable file leaves mProperties empty, or
     * holding whatever was loaded before the failure.
     */
    private ImSdkProp(Context context) {
        InputStream in = null;
        try {
            in = openLatestFile(context, PROP_FILE);
            mProperties.load(in);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Only the first caller's context is used, and it is reduced to the application context so
     * that no activity is retained.
     */
    public static ImSdkProp getInstance(Context context) {
        if (mGlobalProp == null) {
            synchronized (ImSdkProp.class) {
                if (mGlobalProp == null) {
                    mGlobalProp = new ImSdkProp(context.getApplicationContext());
                }
            }
        }
        return mGlobalProp;
    }

    /**
     * Uses reflection to call StorageManager.getVolumeList and getVolumeState. It returns fileName
     * on the first volume whose state is MEDIA_MOUNTED. It returns null if no volume is mounted,
     * the list is empty (index 0 throws), or any reflective call fails.
     */
    public static File getExternalStorageFile(Context context, String fileName) {
        StorageManager manager = (StorageManager) context.getApplicationContext().getSystemService(
                Context.STORAGE_SERVICE);
        try {
            Method getVolumnesMethod = StorageManager.class.getMethod("getVolumeList");
            Method getVolumneStateMethod = StorageManager.class.getMethod("getVolumeState",
                    String.class);
            Object[] arrayVolumnes = (Object[]) getVolumnesMethod.invoke(manager);
            // The getPath method is looked up on the first volume's class and then invoked on
            // every volume.
            Class<?> volumeClass = arrayVolumnes[0].getClass();
            Method getPathMethod = volumeClass.getMethod("getPath");

            for (int i = 0; i < arrayVolumnes.length; i++) {
                String path = (String) getPathMethod.invoke(arrayVolumnes[i]);
                String status = (String) getVolumneStateMethod.invoke(manager, path);
                if (android.os.Environment.MEDIA_MOUNTED.equals(status)) {
                    return new File(path, fileName);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Opens the private copy if its version is not older than the asset's, else the asset.
     */
    public static InputStream openLatestFile(Context context, String fileName) throws IOException {
        // If the versions are equal, the private copy wins; with no private copy the asset is
        // opened.
        String privateFilPath = context.getFileStreamPath(fileName).getAbsolutePath();
        // Gives 0 when the private file does not exist or its .sig is missing or unreadable.
        int privateVersion = getFileVersionCode(privateFilPath, false);
        int assetVersion = getAssetVersionCode(context, fileName);
        // For example, private 3 against asset 3 opens the private copy, and private 2 against
        // asset 5 opens the asset. If neither .sig can be read, both are 0 and an existing private
        // copy wins.
        if (new File(privateFilPath).exists() && privateVersion >= assetVersion) {
            return new FileInputStream(privateFilPath);
        } else {
            return context.getAssets().open(fileName);
        }
    }

    /**
     * Returns 0 when the .sig asset is missing, empty (readLine returns null and the exception is
     * caught) or not an integer.
     */
    public static int getAssetVersionCode(Context context, String fileName) {
        BufferedReader reder = null;
        try {
            reder = new BufferedReader(new InputStreamReader(context.getAssets().open(
                    fileName + SIG_EXT)));
            return Integer.parseInt(reder.readLine().trim());
        } catch (Exception e) {
        } finally {
            if (reder != null) {
                try {
                    reder.close();
                } catch (IOException e) {
                }
            }
        }
        return 0;
    }

    /**
     * With isAssetsFile true, the existence check is skipped and the .sig is still opened as a
     * filesystem path.
     */
    public static int getFileVersionCode(String file, boolean isAssetsFile) {
        if (isAssetsFile || new File(file).exists()) {
            BufferedReader reder = null;
            try {
                reder = new BufferedReader(new InputStreamReader(new FileInputStream(file
                        + SIG_EXT)));
                return Integer.parseInt(reder.readLine().trim());
            } catch (Exception e) {
            } finally {
                if (reder != null) {
                    try {
                        reder.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return 0;
    }

    public String get(String key) {
        return mProperties.getProperty(key);
    }

    /**
     * A missing key yields String.valueOf(def), which parses back to def. An unparsable value also
     * returns def.
     */
    public long getLong(String key, long def) {
        try {
            return Long.parseLong(mProperties.getProperty(key, String.valueOf(def)));
        } catch (Exception e) {
        }
        return def;
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(mProperties.getProperty(key, String.valueOf(def)));
        } catch (Exception e) {
        }
        return def;
    }

    public double getDouble(String key, long def) {
        try {
            return Double.parseDouble(mProperties.getProperty(key, String.valueOf(def)));
        } catch (Exception e) {
        }
        return def;
    }

    public float getFloat(String key, float def) {
        try {
            return Float.parseFloat(mProperties.getProperty(key, String.valueOf(def)));
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * The key suffix is millis % siteCount + 1, in the range 1..siteCount. For example, millis
     * 12345 with siteCount 2 gives 12345 % 2 + 1 = 2, so "user_host2". A siteCount of 0 throws
     * ArithmeticException, and a missing key returns null.
     */
    protected String getRandomHost(String urlKey, int siteCount) {
        return get(urlKey + (System.currentTimeMillis() % siteCount + 1));
    }

    /**
     * Every host getter spreads over two numbered sites.
     */
    public String getUserServerHost() {
        return getRandomHost(USER_SYSTEM_URL, 2);
    }

    public String getMessageServerHost() {
        return getRandomHost(MESSAGE_SYSTEM_URL, 2);
    }

    public String getRelationServerHost() {
        return getRandomHost(RELATION_SYSTEM_URL, 2);
    }

    public String getUploadServerHost() {
        return getRandomHost(UPLOAD_SYSTEM_URL, 2);
    }
}
