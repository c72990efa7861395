/*
 * Handles seek bar changes on an Audio41191 screen; only changes made by the user while the audio
 * service is bound have any effect.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class SeekBarListener41191 implements SeekBar.OnSeekBarChangeListener {
   final Audio41191 audio;

   SeekBarListener41191(Audio41191 audio41191)
   {
      audio = audio41191;
   }

   @Override
   public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
   {
      if (flag && audio.audioService != null) {
         // The label updates even when no playlist item plays, so a drag still shows its target,
         // e.g. 90500 ms as 1:30.
         if (audio.isPlayingPlaylistItem())
            audio.audioService.seekTo(i);
         String s = TimeFormatter.format(i);
         Audio41191.access$5600(audio, s);
      }
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekbar)
   {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekbar)
   {
   }
}
