/*
 * Holds four lookup tables, for PlayOrder, PlaylistStatus, PlaybackState and RepeatMode, that turn
 * an enum ordinal into a small fixed case number. Each array is sized to its enum's value count
 * and filled once when the class loads. Listed constants get 1, 2, 3 or 4 in the order written
 * here, and the slot of any other constant stays 0.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class AudioEnumSwitchMaps
{
	static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaylistError;
	static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState;
	static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode;
	
	static
	{
        try
        {
            // Each assignment has its own try, so a constant missing from the enum at run time
            // raises NoSuchFieldError for that slot only and the rest of the table is still
            // filled.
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
        
        // Example: if ERROR_SAVING has ordinal 5, slot 5 holds 1, while a status not listed below
        // looks up 0.
        $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaylistError = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e)
        {
        }
        
        // Preparing, Stopped, Playing and Paused map to 1 through 4; the numbers follow the order
        // here, not the enum's own ordinals.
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
        
        // OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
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
