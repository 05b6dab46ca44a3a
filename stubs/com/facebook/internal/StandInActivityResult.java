/*
 * Part of the Facebook SDK stand-in (the Facebook SDK is not to be had here): hands the answer of a
 * stand-in Facebook screen to the calling activity's onActivityResult, later on the main thread, as the
 * real screen's answer arrives.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class StandInActivityResult {
    private StandInActivityResult() {
    }

    public static void deliver(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, requestCode, resultCode, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
