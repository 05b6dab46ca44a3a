/*
 * Static helpers that read and write single values in one private SharedPreferences file,
 * committing each write synchronously. The int and long readers accept values stored either as
 * strings or as numbers, trying the string form first.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存(读取)配置信息.内部使用SharedPreferences实现<br/>
 * <p>
 */
public class PrefsUtil {
    public static String getString(final Context ctx, final String key, String defValue) {
        // All methods share the "obvabex" preferences file, so keys are shared across callers.
        SharedPreferences sp = ctx.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static void putString(final Context ctx, final String key, final String value) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences("obvabex", Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        // commit blocks until the value is written; its success result is discarded here.
        edit.commit();
    }

    public static boolean getBoolean(final Context ctx, final String key, boolean defValue) {
        SharedPreferences sp = ctx.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static void putBoolean(final Context ctx, final String key, boolean value) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences("obvabex", Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * 尝试使用int来进行读写,如果是读取值为负数表示读取失败
     */
    public static int getInt(Context ctx, String key, int value) {
        final SharedPreferences sp = ctx.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
        // -1 is the result when the key is absent or holds a string that is not a decimal int,
        // such as "12a".
        int ret = -1;
        // 首先尝试从String类型获取
        String tmp = "";
        try {
            tmp = sp.getString(key, null);
            if (tmp == null) {
                return ret;
            }
            // A value stored as a real int makes getString throw ClassCastException, which lands
            // in the second catch and is then read with getInt.
            ret = Integer.valueOf(tmp);
        } catch (NumberFormatException e) {
        } catch (Exception ex) {
            try {
                // 试着从int类型获取
                ret = sp.getInt(key, -1);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static void putLong(final Context ctx, final String key, final long value) {
        final SharedPreferences sp = ctx.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        try {
            // Stores a numeric long, which getLong later reads in its fallback branch because
            // getString fails on it.
            edit.putLong(key, value);
        } catch (Exception e) {
        }
        edit.commit();
    }

    public static long getLong(Context ctx, String key, long value) {
        final SharedPreferences sp = ctx.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
        // 首先尝试从String类型获取
        String tmp;
        try {
            tmp = sp.getString(key, null);
            if (tmp == null) {
                return value;
            }
            // A stored string such as "42" yields 42; a non-numeric string yields the supplied
            // default.
            return Long.valueOf(tmp);
        } catch (NumberFormatException e) {
            return value;
        } catch (Exception ex) {
            // 试着从long类型获取
            return sp.getLong(key, value);
        }
    }
}
