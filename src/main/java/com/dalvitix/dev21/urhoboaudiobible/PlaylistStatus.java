package com.dalvitix.dev21.urhoboaudiobible;

/** State of a screen's playlist as its PlaylistManager reports it; stored and broadcast by name. */
public enum PlaylistStatus {
   UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
   EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
