/*
 * Keeps an Audio41191 screen's seek bar and time label in step with the audio service's position,
 * posting seekProgressRunnable again from the seek bar.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class SeekProgressUpdater implements Runnable {
   final Audio41191 audio;

   SeekProgressUpdater(Audio41191 audio41191)
   {
      audio = audio41191;
   }

   @Override
   public final void run()
   {
      if (audio.audioService != null) {
         if (audio.seekBar != null) {
            int i = audio.audioService.getPosition();
            // -1 is passed to the bar unchanged while the label shows 0:00; otherwise, e.g.
            // 3725000 ms is 3725 s, formatted as 1:02:05.
            if (i != -1) {
               audio.seekBar.setProgress(i);
               String s1 = TimeFormatter.format(i);
               Audio41191.access$5600(audio, s1);
            } else {
               audio.seekBar.setProgress(i);
               Audio41191.access$5600(audio, "0:00");
            }
            boolean flag = audio.audioService.isPlaying();
            // Keep refreshing once a second while playing
            if (flag)
               audio.seekBar.postDelayed(audio.seekProgressRunnable, 1000L);
         } else {
            // Without a seek bar only the static access$3900 runs, and nothing is posted again.
            Audio41191.access$3900();
         }
      }
   }
}
