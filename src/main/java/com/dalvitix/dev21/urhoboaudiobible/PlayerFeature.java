package com.dalvitix.dev21.urhoboaudiobible;

/** What the player can do with the current source; a live stream cannot seek. */
public enum PlayerFeature {
   SEEK_TO
}
