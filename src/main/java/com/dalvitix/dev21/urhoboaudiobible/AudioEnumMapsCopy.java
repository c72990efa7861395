/*
 * Holds the same four ordinal-to-case tables as AudioEnumMaps, with the same numbering: PlayOrder,
 * PlaylistStatus, PlaybackState and RepeatMode constants map to 1, 2, 3 and so on, and unset slots
 * read 0. The static initializer fills them once, when the class loads. A switch that uses this
 * class gets exactly the case numbers it would get from AudioEnumMaps.
 */
package com.dalvitix.dev21.urhoboaudiobible;

// Ordinal lookup tables for the switch statements over the player enums.
final class AudioEnumMapsCopy
{

    AudioEnumMapsCopy()
    {
    }

    /**
     * Sized from PlayOrder.values(): SEQUENTIAL reads 1, SHUFFLE reads 2.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder = new int[PlayOrder.values().length];
    /**
     * Indexed by PlaylistStatus ordinals, not by a type of this field's name.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$StorageError;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode;

    static
    {
        // Each constant is looked up in its own try, so one absent constant only leaves its own
        // slot at 0.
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
        // ERROR_SAVING reads 1, ERROR_LOADING 2 and ERROR_EXPANDING 3; the remaining statuses read
        // 0.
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
        // Preparing reads 1, Stopped 2, Playing 3 and Paused 4.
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
