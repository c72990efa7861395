package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks called from every screen's lifecycle methods. Nothing in the app reads a foreground or
 * background state, so they record nothing.
 */
final class LifecycleTracker {

    private LifecycleTracker() {
    }

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onRestart() {
    }

    /** Adds to the screen's root content layout what the mode asks for; NONE adds nothing. */
    static void setupContentLayout(Activity activity, LinearLayout content, ContentMode mode) {
    }
}
