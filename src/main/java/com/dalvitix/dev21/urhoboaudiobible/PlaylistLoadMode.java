package com.dalvitix.dev21.urhoboaudiobible;

/** Load setting carried by a playlist; stored and copied as it is. */
public enum PlaylistLoadMode {
   AUTOMATIC, MANUAL
}
