// Local stand-in for the ThinkingData SDK (not the real SDK): keeps every tracked event in `events` and logs it.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each tracked event, with copied properties, in a memory list and logs it; unlike the
 * ThinkingData SDK, it uploads nothing and init only logs.
 */
public class TDAnalytics {
    public static final class Event {
        public final String name;
        public final JSONObject properties;

        Event(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String toString() {
            return name + " " + properties;
        }
    }

    private static final String TAG = "TDAnalytics";
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public static volatile int autoTrackTypes;

    public static void init(Context context, String appId, String serverUrl) {
        init(TDConfig.getInstance(context, appId, serverUrl));
    }

    public static void init(TDConfig config) {
        Log.i(TAG, "init " + config.appId + " " + config.serverUrl);
    }

    public static void enableAutoTrack(int types) {
        autoTrackTypes = types;
        Log.i(TAG, "enableAutoTrack " + types);
    }

    public static void track(String eventName, JSONObject properties) {
        JSONObject copy = null;
        try {
            copy = properties == null ? null : new JSONObject(properties.toString());
        } catch (JSONException ignored) {
        }
        Event e = new Event(eventName, copy);
        events.add(e);
        Log.i(TAG, "track " + e);
    }

    public static void logout() {
        Log.i(TAG, "logout");
    }
}
