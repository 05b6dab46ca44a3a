/*
 * Stand-in for com.anthonycr.grant.PermissionsManager of the Grant permission library (a JCenter
 * artifact that Maven Central does not serve). It asks for the manifest's permissions that are not
 * granted yet and reports the answer, handed back by the activity, to the waiting action.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    private final List<PermissionsResultAction> pendingActions = new ArrayList<PermissionsResultAction>();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<String>();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest permissions to ask for
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < 23) {
            action.onGranted();
            return;
        }
        pendingActions.add(action);
        activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        List<PermissionsResultAction> actions = new ArrayList<PermissionsResultAction>(pendingActions);
        pendingActions.clear();
        for (PermissionsResultAction action : actions) {
            String denied = null;
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = permissions[i];
                    break;
                }
            }
            if (denied != null) {
                action.onDenied(denied);
            } else {
                action.onGranted();
            }
        }
    }
}
