/*
 * Updates Audio41190's seek bar and time label from the service position, and reposts itself every
 * second while playback continues.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class ProgressUpdateRunnable2 implements Runnable {
   final Audio41190 audio;

   ProgressUpdateRunnable2(Audio41190 audio41190)
   {
      audio = audio41190;
   }

   @Override
   public final void run()
   {
      // With no service nothing happens, and the repost chain ends.
      if (audio.audioService != null) {
         if (audio.seekBar != null) {
            int i = audio.audioService.getPosition();
            // A position of -1 is shown as 0:00 instead of a formatted time.
            if (i != -1) {
               audio.seekBar.setProgress(i);
               String s1 = TimeFormatter.format(i);
               Audio41190.access$5600(audio, s1);
            } else {
               audio.seekBar.setProgress(i);
               Audio41190.access$5600(audio, "0:00");
            }
            boolean flag = audio.audioService.isPlaying();
            // Keep refreshing once a second while playing
            if (flag)
               audio.seekBar.postDelayed(audio.seekProgressRunnable, 1000L);
         } else {
            // Without a seek bar, access$3900 runs and no repost is scheduled.
            Audio41190.access$3900();
         }
      }
   }
}
