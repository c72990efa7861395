package com.dalvitix.dev21.urhoboaudiobible;

/** State of the audio player; stored and broadcast by name. */
public enum PlaybackState {
   Stopped, Preparing, Playing, Paused
}
