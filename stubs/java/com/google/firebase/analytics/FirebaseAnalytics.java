// Local stand-in for Firebase Analytics (not the real SDK): keeps every logged event in `events` and logs it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Firebase Analytics, logEvent only copies the bundle into a memory list and logs it;
 * nothing is uploaded.
 */
public final class FirebaseAnalytics {
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Event e = new Event(name, params == null ? null : new Bundle(params));
        events.add(e);
        Log.i("FirebaseAnalytics", "logEvent " + e);
    }
}
