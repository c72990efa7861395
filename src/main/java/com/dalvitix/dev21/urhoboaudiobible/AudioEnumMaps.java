/*
 * Builds four int tables, each indexed by an enum constant's ordinal, that turn PlayOrder,
 * PlaylistStatus, PlaybackState and RepeatMode values into small case numbers starting at 1. The
 * static initializer fills all four once, when the class is first loaded. A slot that is never set
 * stays 0, which matches none of the numbered cases. A caller indexes a table with value.ordinal()
 * and branches on the number it gets, so the numbering set here decides which case runs, not the
 * order of the enum's constants.
 */
package com.dalvitix.dev21.urhoboaudiobible;

// Ordinal lookup tables for the switch statements over the player enums.
final class AudioEnumMaps
{

    AudioEnumMaps()
    {
    }

    /**
     * Sized from PlayOrder.values() so every ordinal has a slot: SEQUENTIAL reads 1, SHUFFLE reads
     * 2.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder = new int[PlayOrder.values().length];
    /**
     * Sized and indexed by PlaylistStatus ordinals: ERROR_SAVING reads 1, ERROR_LOADING 2 and
     * ERROR_EXPANDING 3, while any other status reads 0.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode;

    static
    {
        // Each assignment has its own try, so a NoSuchFieldError for one absent constant leaves
        // only that slot at 0 and the remaining slots still get filled.
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError e)
        {
        }
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e)
        {
        }
        // Preparing reads 1, Stopped 2, Playing 3 and Paused 4; any other PlaybackState constant
        // reads 0.
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e)
        {
        }
        // OFF reads 1, ONE_TRACK 2 and ALL_TRACKS 3.
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e)
        {
        }
    }
}
