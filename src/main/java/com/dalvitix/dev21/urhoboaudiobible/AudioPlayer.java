package com.dalvitix.dev21.urhoboaudiobible;

import android.media.MediaPlayer;

/** The MediaPlayer of AudioService, which also knows whether its current source can seek. */
final class AudioPlayer extends MediaPlayer {

   /** False for a live stream. */
   boolean seekable;

   boolean isSupported(PlayerFeature feature) {
      return feature == PlayerFeature.SEEK_TO && seekable;
   }
}
