/*
 * Stand-in for com.Fragon.Lib.FragonLib, the game's outside helper library (not to be had): it keeps the
 * Unity data path the game names and gives one id per install.
 */
package com.Fragon.Lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

public class FragonLib {

    private static final String PREFS = "fragon_lib";

    public static void initUnityDataPath(Context context, String dataPath) {
        if (dataPath != null) {
            new File(dataPath).mkdirs();
        }
        prefs(context).edit().putString("unity_data_path", dataPath).commit();
    }

    /** The same id for every call until the app's data is cleared. */
    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
