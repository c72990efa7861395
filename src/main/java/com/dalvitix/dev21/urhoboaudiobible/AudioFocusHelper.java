package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;
import android.media.AudioManager;

/** Requests and abandons audio focus for AudioService and tells it when focus changes. */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

   private final AudioManager audioManager;
   private final AudioService service;

   AudioFocusHelper(AudioService service) {
      this.service = service;
      audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
   }

   /** True when focus on the given stream (3 = STREAM_MUSIC) is granted. */
   boolean requestFocus(int streamType) {
      return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
   }

   void abandonFocus() {
      audioManager.abandonAudioFocus(this);
   }

   @Override
   public void onAudioFocusChange(int focusChange) {
      service.onFocusChange(focusChange);
   }
}
