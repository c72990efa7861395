package com.dalvitix.dev21.urhoboaudiobible;

/** Repeat setting of a playlist; stored by name. */
public enum RepeatMode {
   OFF, ONE_TRACK, ALL_TRACKS
}
