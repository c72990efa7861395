/*
 * Builds static lookup tables that turn the ordinal of each PlayOrder, PlaylistStatus,
 * PlaybackState and RepeatMode constant into a case number starting at 1, so switch code can
 * branch on fixed ints instead of ordinals. Each table is sized by its enum's values().length and
 * filled in the static initializer when the class is first used; entries never assigned stay 0.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Helper class to maintain mappings of Enum elements to integer indexes.
 */
final class EnumSwitchMaps7 {

    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder = new int[PlayOrder.values().length];
    /**
     * Indexed by PlaylistStatus ordinals; this and the next two tables are created in the static
     * block.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode;

    static {
        // Each assignment is guarded on its own, so a constant missing from the enum at run time
        // throws NoSuchFieldError for that entry alone, leaving it 0 while the others are still
        // set.
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError = new int[PlaylistStatus.values().length];
        try {
            // Example: ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3,
            // whatever their ordinals are.
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

}
