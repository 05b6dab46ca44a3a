/*
 * Stand-in for Google Play services' GoogleCloudMessaging (GCM is not to be had here): register
 * gives this install one registration id, kept until unregister; getMessageType reads the intent's
 * "message_type" extra, a plain message having none. send(registrationId, data) plays the GCM
 * connection server: it hands the data to the app on this machine that holds that id, as the
 * com.google.android.c2dm.intent.RECEIVE ordered broadcast its receivers get.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** registration id -> the app on this machine that holds it. */
    private static final Map<String, Context> sDevices = new HashMap<String, Context>();

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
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
        synchronized (sDevices) {
            sDevices.put(id, mContext);
        }
        return id;
    }

    public synchronized void unregister() throws IOException {
        String id = mPrefs.getString("registration_id", null);
        if (id != null) {
            synchronized (sDevices) {
                sDevices.remove(id);
            }
        }
        mPrefs.edit().remove("registration_id").commit();
    }

    /**
     * Delivers data to the app holding registrationId, on its main thread; false when no app on
     * this machine holds that id (never registered, or unregistered since).
     */
    public static boolean send(String registrationId, Map<String, String> data) {
        final Context app;
        synchronized (sDevices) {
            app = sDevices.get(registrationId);
        }
        if (app == null) {
            return false;
        }
        final Intent intent = new Intent(ACTION_RECEIVE);
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendOrderedBroadcast(intent, null);
            }
        });
        return true;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
