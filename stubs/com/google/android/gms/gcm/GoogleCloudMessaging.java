/*
 * Stand-in for Google Play services' GoogleCloudMessaging (GCM is not to be had here): register
 * gives this install one registration id, kept until unregister; getMessageType reads the intent's
 * "message_type" extra, a plain message having none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final SharedPreferences mPrefs;

    private GoogleCloudMessaging(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("gcm_standin",
                Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String id = mPrefs.getString("registration_id", null);
        if (id == null) {
            id = "APA91-" + UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString("registration_id", id).commit();
        }
        return id;
    }

    public synchronized void unregister() throws IOException {
        mPrefs.edit().remove("registration_id").commit();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
