/*
 * Forwards each registration-id operation unchanged to GcmConnectionManager, so both sides read
 * and write the same stored id. The local pair reads and stores the id for an app version string.
 * The remote pair fetches a new id or discards an existing one.
 */
package com.wasp.sdk.push.mgr;

import android.content.Context;

import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;

/**
 * The push SDK's GCM registration id, kept the same way as the IM SDK's.
 */
public class PushGcmConnectionManager {

    public static String getRegistrationIdLocal(Context context, String appVersionString) {
        return GcmConnectionManager.getRegistrationIdLocal(context, appVersionString);
    }

    public static void storeRegistrationIdLocal(Context context, String registrationId, String version) {
        GcmConnectionManager.storeRegistrationIdLocal(context, registrationId, version);
    }

    public static String fetchRegistrationIdRemotely(Context context) {
        return GcmConnectionManager.fetchRegistrationIdRemotely(context);
    }

    public static boolean discardRegistrationIdRemotely(Context context, String regId) {
        return GcmConnectionManager.discardRegistrationIdRemotely(context, regId);
    }
}
