/*
 * Turns enum constants into small 1-based case numbers. Each array is sized to its enum's
 * values().length and indexed by ordinal(), so a switch reads table[x.ordinal()], and any
 * unassigned slot stays 0. Each assignment has its own try that swallows NoSuchFieldError, so a
 * constant missing at run time leaves its slot 0 and the class still loads.
 */
package com.dalvitix.dev21.urhoboaudiobible;

// Ordinal lookup tables for switches over enums.
final class Audio41184SwitchMaps {
  /**
   * Created in its declaration before the static block runs; e.g. the slot at
   * PlayOrder.SHUFFLE.ordinal() ends up holding 2.
   */
  static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder = new int[PlayOrder.values().length];
  static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$ErrorType;
  static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlaybackState;
  static final int[] $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$RepeatMode;
  static {
    try {
      $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    // Indexed by PlaylistStatus ordinals: ERROR_SAVING gives 1, ERROR_LOADING 2, ERROR_EXPANDING
    // 3, and every other status reads 0.
    $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$ErrorType = new int[PlaylistStatus.values().length];
    try {
      $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$dalvitix$dev21$urhoboaudiobible$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    // Preparing, Stopped, Playing and Paused map to 1 through 4 in that order.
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
