package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Activity;

/** The hook at the end of every screen's onCreate. The app has no start-up tasks to run there. */
final class ActivityMonitor {

    private ActivityMonitor() {
    }

    static void register(Activity activity) {
    }
}
