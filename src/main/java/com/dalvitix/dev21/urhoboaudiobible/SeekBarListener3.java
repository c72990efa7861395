/*
 * Turns user drags on the seek bar into seeks on Audio41190's AudioService and updates the time
 * label to match.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
   final Audio41190 audio;

   SeekBarListener3(Audio41190 audio41190)
   {
      audio = audio41190;
   }

   @Override
   public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
   {
      // Changes made by code have flag false and are ignored, so the periodic setProgress calls
      // never seek.
      if (flag && audio.audioService != null) {
         // The label still updates when no playlist item is playing; only the seek is skipped.
         if (audio.isPlayingPlaylistItem())
            audio.audioService.seekTo(i);
         String s = TimeFormatter.format(i);
         Audio41190.access$5600(audio, s);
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
