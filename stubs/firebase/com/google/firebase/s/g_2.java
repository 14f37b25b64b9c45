package com.google.firebase.s;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for a shrunk Firebase internal (the served HeartBeatInfoStorage is package-private to
 * com.google.firebase.heartbeatinfo): stores the day of the last
 * heartbeat of each SDK and the last global one in SharedPreferences. Each store method says
 * whether a new day was stored.
 */
public class g_2 {
    private static g_2 instance;
    private final SharedPreferences preferences;

    private g_2(Context context) {
        preferences = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    public static synchronized g_2 a(Context context) {
        if (instance == null) {
            instance = new g_2(context);
        }
        return instance;
    }

    /** Stores the SDK's heartbeat when none was stored that day. */
    public synchronized boolean d(String heartbeatTag, long millis) {
        return store(heartbeatTag, millis);
    }

    /** Stores the global heartbeat when none was stored that day. */
    public synchronized boolean c(long millis) {
        return store("fire-global", millis);
    }

    private boolean store(String key, long millis) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
        if (day.equals(preferences.getString(key, null))) {
            return false;
        }
        preferences.edit().putString(key, day).commit();
        return true;
    }
}
