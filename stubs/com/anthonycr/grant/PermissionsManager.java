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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    /** An action waiting for the answers on the permissions it asked for. */
    private static final class Pending {
        final PermissionsResultAction action;
        final Set<String> unanswered;

        Pending(PermissionsResultAction action, List<String> asked) {
            this.action = action;
            this.unanswered = new HashSet<String>(asked);
        }
    }

    private final List<Pending> pending = new ArrayList<Pending>();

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
        pending.add(new Pending(action, missing));
        activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    /**
     * An action hears onDenied at the first of its permissions denied, onGranted once all of them
     * are granted; until then it waits.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            Iterator<Pending> it = pending.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                if (!p.unanswered.remove(permissions[i])) {
                    continue;
                }
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    it.remove();
                    p.action.onDenied(permissions[i]);
                } else if (p.unanswered.isEmpty()) {
                    it.remove();
                    p.action.onGranted();
                }
            }
        }
    }
}
