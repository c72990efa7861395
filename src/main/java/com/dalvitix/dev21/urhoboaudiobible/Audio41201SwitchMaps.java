/*
 * Builds four ordinal-indexed tables once, when the class is initialized. Slots for listed
 * constants get case numbers counting from 1, and all others stay zero. Each write is wrapped
 * separately so that a NoSuchFieldError skips only that one constant and the following writes
 * still happen.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Lookup tables from an enum ordinal to a dense case number starting at 1, used to switch on
 * PlayOrder, PlaylistStatus, PlaybackState and RepeatMode.
 */
final class Audio41201SwitchMaps

{

    /**
     * One slot per PlayOrder constant, taken from values(). SEQUENTIAL gets 1 and SHUFFLE gets 2,
     * so with SEQUENTIAL at ordinal 0, slot 0 holds 1.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder = new int [PlayOrder.values().length];
    /**
     * Indexed by PlaylistStatus ordinals: ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING become
     * 1, 2 and 3, and any other status reads 0.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheFileError;
    /**
     * Preparing, Stopped, Playing and Paused become 1, 2, 3 and 4 respectively.
     */
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState;
    static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode;


    static {

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;

        } catch (NoSuchFieldError ignore) {}

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;

        } catch (NoSuchFieldError ignore) {}


        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheFileError = new int [PlaylistStatus.values().length];

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheFileError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;

        } catch (NoSuchFieldError ignore) {}

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheFileError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;

        } catch (NoSuchFieldError ignore) {}

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheFileError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;

        } catch (NoSuchFieldError ignore) {}


        // Later tables are created in the static block right before being filled, so each final
        // field gets its single assignment there.
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState = new int [PlaybackState.values().length];

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;

        } catch (NoSuchFieldError ignore) {}

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;

        } catch (NoSuchFieldError ignore) {}

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Playing.ordinal()] = 3;

        } catch (NoSuchFieldError ignore) {}

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Paused.ordinal()] = 4;

        } catch (NoSuchFieldError ignore) {}


        // OFF, ONE_TRACK and ALL_TRACKS become 1, 2 and 3.
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode = new int [RepeatMode.values().length];

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.OFF.ordinal()] = 1;

        } catch (NoSuchFieldError ignore) {}

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;

        } catch (NoSuchFieldError ignore) {}

        try {

            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;

        } catch (NoSuchFieldError ignore) {}


    }


}
