package com.dalvitix.dev21.urhoboaudiobible;

/** Why the current track moves on: the user asked, or the track came to its end. */
public enum AdvanceReason {
   MANUAL, COMPLETED
}
