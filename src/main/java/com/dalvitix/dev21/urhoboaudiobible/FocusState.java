package com.dalvitix.dev21.urhoboaudiobible;

/** Audio focus as the player holds it: none, none but allowed to play quietly, or full. */
public enum FocusState {
   NoFocusNoDuck, NoFocusCanDuck, Focused
}
