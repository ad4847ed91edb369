// Stand-in for the Flurry analytics SDK, which cannot be had here: the members the app calls, doing nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
    }

    public static void onError(String errorId, String message, String errorClass) {
    }
}
