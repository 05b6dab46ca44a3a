/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics, not to be had):
 * events are logged and kept in order for a run to read instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Every event logged in this process, as "name {key=value, ...}". */
    public static final List<String> loggedEvents = new ArrayList<String>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : params.keySet()) {
                line.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        line.append('}');
        synchronized (loggedEvents) {
            loggedEvents.add(line.toString());
        }
        Log.i("FirebaseAnalytics", "logEvent " + line);
    }
}
