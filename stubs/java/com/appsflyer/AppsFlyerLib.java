// Local stand-in for the AppsFlyer SDK (not the real SDK): keeps every logged event in `events` and logs it.
// No AppsFlyer server is reachable, so conversion data is reported as failed; the UID is made locally.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Unlike AppsFlyer, which sends events and fetches conversion data, this stub only stores logged
 * events in a memory list, start calls onConversionDataFail on any set listener, and the UID is
 * made locally and kept in shared preferences.
 */
public class AppsFlyerLib {
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    private static final String TAG = "AppsFlyerLib";
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        Log.i(TAG, "init");
        return this;
    }

    public void setCollectIMEI(boolean collect) {
        Log.i(TAG, "setCollectIMEI " + collect);
    }

    public void start(Context context) {
        Log.i(TAG, "start");
        if (listener != null) listener.onConversionDataFail("AppsFlyer server unreachable (local stand-in)");
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString("AF_INSTALLATION", uid).apply();
        }
        return uid;
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken " + token);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Event e = new Event(eventName, eventValues == null ? null : new HashMap<>(eventValues));
        events.add(e);
        Log.i(TAG, "logEvent " + e);
    }
}
