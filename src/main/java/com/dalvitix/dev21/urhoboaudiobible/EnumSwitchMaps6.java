/*
 * Static tables that map enum constants to small case numbers for switch statements on PlayOrder,
 * PlaylistStatus, PlaybackState and RepeatMode. Each array is indexed by ordinal() and sized to
 * the enum's value count. Listed constants get numbers from 1 upward in listing order, and any
 * ordinal left unlisted keeps 0. For example, PlaybackState.Paused maps to 4 and
 * RepeatMode.ONE_TRACK to 2.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class EnumSwitchMaps6 {
	static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder = new int[PlayOrder.values().length];
	/**
	 * The CacheError table is sized and indexed by PlaylistStatus ordinals, not by a CacheError
	 * type.
	 */
	static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheError;
	static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState;
	static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode;

	static {
		// Each entry sits in its own try, so a constant missing at run time leaves its slot 0
		// instead of failing class initialisation.
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		// The PlayOrder table is created in its field declaration; the other three are created
		// here, each just before it is filled.
		$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$CacheError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState = new int[PlaybackState.values().length];
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
