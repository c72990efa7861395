/*
 * Holds lookup tables that map enum ordinals to small case numbers starting at 1, for PlayOrder,
 * PlaylistStatus, PlaybackState and RepeatMode. Each array has one slot per constant, and any
 * constant not listed keeps 0. Every assignment is wrapped so that a constant missing at runtime
 * raises a NoSuchFieldError that is swallowed, leaving that slot 0 instead of failing class
 * initialization.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class SwitchMapHolder {
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder =
    	new int[PlayOrder.values().length];
    /**
     * Sized and indexed by PlaylistStatus ordinals in the static block, whatever the field name
     * says.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode;
    
    static {
        try {
            // SHUFFLE maps to 2 wherever its ordinal falls, so a lookup by ordinal still gives 2
            // if the constants are reordered.
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError err1) {
        }

        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError err2) {
        }

        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError err3) {
        }

        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError err4) {
        }

        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError err5) {
        }

        // Preparing through Paused get 1 to 4; any other PlaybackState reads 0.
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError err6) {
        }

        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError err7) {
        }

        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError err8) {
        }

        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError err9) {
        }

        // OFF, ONE_TRACK and ALL_TRACKS get 1, 2 and 3.
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError err10) {
        }

        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError err11) {
        }

        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError err12) {
        }
    }
}
