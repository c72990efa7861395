package com.dalvitix.dev21.urhoboaudiobible;

/** Playback-mode preference of the screens. */
public enum PlayerType {
   STREAM
}
