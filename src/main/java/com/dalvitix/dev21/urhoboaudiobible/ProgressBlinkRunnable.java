/*
 * Switches Audio41190's blinkView between VISIBLE (0) and INVISIBLE (4) on each run. It does not
 * repost itself, so the caller has to schedule every blink.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class ProgressBlinkRunnable implements Runnable {
   final Audio41190 audio;

   ProgressBlinkRunnable(Audio41190 audio41190)
   {
      audio = audio41190;
   }

   @Override
   public final void run()
   {
      if (audio.blinkView != null) {
         if (audio.blinkVisible)
            audio.blinkView.setVisibility(0);
         else
            audio.blinkView.setVisibility(4);
         // The flag is flipped after it is used, so a run with blinkVisible true shows the view
         // and leaves the next run to hide it.
         audio.blinkVisible = !audio.blinkVisible;
      }
   }
}
