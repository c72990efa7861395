/*
 * Static tables that map each enum constant's ordinal to a fixed case number starting at 1, so
 * switches over PlayOrder, PlaylistStatus, PlaybackState and RepeatMode can work on ints. Each
 * array is sized from values().length, so every constant has a slot, and constants not listed keep
 * 0. Every store has its own catch, so a NoSuchFieldError for one missing constant skips only that
 * entry and the rest of the table is still filled.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Ordinal lookup tables used by switches over the player's enums.
 */
final class SwitchMapHolder2 {

    /**
     * Sized from the enum at class initialisation; for example, SHUFFLE gets 2 whatever its
     * ordinal is.
     */
    static final int[] playOrder = new int[PlayOrder.values().length];
    static final int[] playlistError;
    static final int[] playbackState;
    static final int[] repeatMode;

    static {
        try {
            playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        try {
            playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        // Each later array is created inside the static block just before its own entries are
        // stored.
        playlistError = new int[PlaylistStatus.values().length];
        try {
            playlistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        try {
            playlistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        try {
            playlistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        playbackState = new int[PlaybackState.values().length];
        try {
            // With these stores Paused maps to 4 and Preparing to 1, independent of declaration
            // order.
            playbackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        try {
            playbackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        try {
            playbackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        try {
            playbackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // no-op
        }
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // no-op
        }
    }
}
