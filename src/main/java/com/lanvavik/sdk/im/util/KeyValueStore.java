/*
 * Reads and writes single string values by key through the content provider at
 * DbProvider.CONTENT_KEYVALUE_URI, using the columns "key" and "value". Both methods catch every
 * exception and report failure as null or false rather than throwing.
 */
package com.lanvavik.sdk.im.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvavik.gcm.component.DbProvider;

/**
 * 简单的key值对存储
 */
public final class KeyValueStore {
    /**
     * 获取KeyValueStore中相应关键字的值
     *
     * @param key
     * @return
     */
    public static String getValue(Context context, String key) {
        String value = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DbProvider.CONTENT_KEYVALUE_URI, null,
                    "key=?", new String[] { key }, null);
            if (c != null) {
                // Only the first matching row is read; when no row matches, value stays null.
                if (c.moveToFirst()) {
                    value = c.getString(c.getColumnIndex("value"));
                }
                c.close();
            }
        } catch (Exception ex) {
            value = null;
        }
        return value;
    }

    /**
     * 在KeyValueStore中添加关键字和值
     *
     * @param key
     * @param value
     * @return
     */
    public static boolean putValue(Context context, String key, String value) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            // A non-null row Uri from insert is the only success signal. Whether a repeated key
            // replaces a row or adds one is decided by the provider.
            Uri result_uri = context.getContentResolver().insert(
                    DbProvider.CONTENT_KEYVALUE_URI, values);
            if (result_uri != null) {
                result = true;
            }
        } catch (Exception ex) {
        }
        return result;
    }


}
