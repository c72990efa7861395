package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Flips the elapsed-time view of an Audio41191 screen each time it runs.
 */
final class BlinkRunnable41191 implements Runnable {
   final Audio41191 audio;

   BlinkRunnable41191(Audio41191 audio41191)
   {
      audio = audio41191;
   }

   @Override
   public final void run()
   {
      if (audio.timeCurrentView != null) {
         // 0 is View.VISIBLE and 4 is View.INVISIBLE. The flag flips afterwards, so the next run
         // shows the opposite.
         if (audio.loadingStarted)
            audio.timeCurrentView.setVisibility(0);
         else
            audio.timeCurrentView.setVisibility(4);
         audio.loadingStarted = !audio.loadingStarted;
      }
   }
}
