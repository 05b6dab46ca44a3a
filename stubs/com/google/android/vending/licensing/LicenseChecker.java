/*
 * Stand-in for the Play licensing library's LicenseChecker (not to be had). The Play licence service is
 * not to be had either, so this stand-in always refuses: every check answers NOT_LICENSED, later, on the
 * main thread, as the real service answers.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Policy policy;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                policy.processServerResponse(Policy.NOT_LICENSED);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
    }
}
