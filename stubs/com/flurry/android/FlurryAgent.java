/*
 * Stand-in for the Flurry analytics SDK (the served versions lack init(Context, String)): it writes
 * what it is told to the log and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init with key " + apiKey);
    }

    public static void onStartSession(Context context) {
        log("session started");
    }

    public static void onEndSession(Context context) {
        log("session ended");
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        log("event " + eventName + " " + parameters);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
