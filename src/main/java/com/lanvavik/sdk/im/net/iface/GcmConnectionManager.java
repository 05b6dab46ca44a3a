/*
 * Wraps Google Play services and GCM registration. isPlayServiceAvailable checks the device. The
 * local methods store the registration id together with the app version string in KeyValueStore,
 * and getRegistrationIdLocal drops both when the version differs. The remote methods register or
 * unregister with GCM and report failure as null or false instead of throwing.
 */
package com.lanvavik.sdk.im.net.iface;

import android.app.Activity;
import android.content.Context;

import com.lanvavik.sdk.im.util.KeyValueStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmConnectionManager {
    private static final String TAG = "message";
    private static final String PROPERTY_APP_VERSION = "gcm_app_version";
    private static final String PROPERTY_REG_ID = "gcm_registration_id";
    /**
     * The request code passed to the error dialog; it comes back to the activity's
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Return true if play service OK, else return false and,
     * if the error is recoverable, show the play service error dialog.
     */
    public static boolean isPlayServiceAvailable(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Recoverable errors show the dialog and still return false, so the caller has to
                // check again after the user deals with it.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                return false;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Get the regid that saved in local preference
     *
     * @param appVersionString the version name. App with different
     *                         version name cannot reuse registration id.
     * @return result, null will be returned, if no valid reigistration id or app version code has changed
     */
    public static String getRegistrationIdLocal(Context context, String appVersionString) {
        String registrationId = KeyValueStore.getValue(context, PROPERTY_REG_ID);
        String registeredVersion = KeyValueStore.getValue(context, PROPERTY_APP_VERSION);

        // Example: a stored version of "1.2" with a current version of "1.3" clears both keys and
        // returns null; a missing stored version does the same, so the caller sees no id.
        if (registeredVersion == null || !registeredVersion.equals(appVersionString)) {
            KeyValueStore.putValue(context, PROPERTY_APP_VERSION, null);
            KeyValueStore.putValue(context, PROPERTY_REG_ID, null);
            registrationId = null;
        }

        return registrationId;
    }

    public static String getRegistrationIdLocalIgnoreVersion(Context context) {
        // Skips the version check and never clears anything, so it can return an id stored under
        // an older version.
        return KeyValueStore.getValue(context, PROPERTY_REG_ID);
    }

    public static void storeRegistrationIdLocal(Context context, String registrationId, String version) {
        // The id and the version are written together so that getRegistrationIdLocal can later
        // check the pair.
        KeyValueStore.putValue(context, PROPERTY_REG_ID, registrationId);
        KeyValueStore.putValue(context, PROPERTY_APP_VERSION, version);

    }

    public static void clearRegistrationLocal(Context context) {
        KeyValueStore.putValue(context, PROPERTY_REG_ID, null);
        KeyValueStore.putValue(context, PROPERTY_APP_VERSION, null);
    }

    public static String fetchRegistrationIdRemotely(Context context) {

        // register is a blocking network call, so this must run off the main thread; any failure
        // is caught and null is returned.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        String senderId = "YOUR_GCM_SENDER_ID";
        String regId = null;
        try {
            regId = gcm.register(senderId);
        } catch (Exception ex) {
        }

        return regId;
    }

    public static boolean discardRegistrationIdRemotely(Context context, String regId) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        try {
            // Unregisters the whole app from GCM; returns true only when no exception was thrown.
            gcm.unregister();
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

}
