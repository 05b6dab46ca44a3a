/*
 * Stand-in for the AppsFlyer attribution SDK (com.appsflyer.AppsFlyerLib, not to be had): events are
 * logged and kept in order for a run to read instead of being sent.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** Every event tracked in this process, as "name values". */
    public static final List<String> trackedEvents = new ArrayList<String>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String line = eventName + " " + (eventValues == null ? "{}" : eventValues.toString());
        synchronized (trackedEvents) {
            trackedEvents.add(line);
        }
        Log.i("AppsFlyer", "trackEvent " + line);
    }
}
