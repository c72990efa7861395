package com.dalvitix.dev21.urhoboaudiobible;

/** Order in which a playlist plays; stored by name. */
public enum PlayOrder {
   SEQUENTIAL, SHUFFLE
}
