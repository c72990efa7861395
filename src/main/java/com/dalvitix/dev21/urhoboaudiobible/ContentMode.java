package com.dalvitix.dev21.urhoboaudiobible;

/** What LifecycleTracker.setupContentLayout adds to a screen's root content layout. */
enum ContentMode {
    /** Nothing is added. */
    NONE
}
