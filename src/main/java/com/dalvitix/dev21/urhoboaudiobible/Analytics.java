package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Usage events. There is no analytics backend: events are written to the log while the
 * analytics_enabled resource is true.
 */
final class Analytics {

    static final String TAG = "Analytics";

    private static boolean enabled;

    private Analytics() {
    }

    /** Called in every screen's onCreate, before any event. */
    static void init(Context context) {
        enabled = context.getResources().getBoolean(R.bool.analytics_enabled);
    }

    static boolean isEnabled() {
        return enabled;
    }

    /** Whether the About dialog tells the user that usage is recorded. */
    static boolean shouldShowNotice(Context context) {
        return context.getResources().getBoolean(R.bool.analytics_enabled);
    }

    static void activityStart(Activity activity, String category) {
        log(category, "Start", activity.getClass().getSimpleName());
    }

    static void activityStop(Activity activity) {
        log("Screen", "Stop", activity.getClass().getSimpleName());
    }

    static void trackEvent(String category, String action, String label) {
        log(category, action, label);
    }

    /** The secondary channel; with a single (log) backend it is the same as trackEvent. */
    static void logEvent(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    static void trackAction(String category, String action) {
        log(category, action, null);
    }

    static void trackScreen(String screen) {
        log("Screen", screen, null);
    }

    /** Log events need no sending. */
    static void dispatch() {
    }

    private static void log(String category, String action, String label) {
        if (enabled) Log.i(TAG, category + ": " + action + (label != null ? " (" + label + ")" : ""));
    }
}
