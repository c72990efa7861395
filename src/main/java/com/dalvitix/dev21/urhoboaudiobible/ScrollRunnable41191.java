/*
 * Scrolls the given ScrollView to the vertical offset in the Audio41191 screen's scrollY, read
 * when the runnable runs rather than when it is built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class ScrollRunnable41191 implements Runnable {
   final ScrollView scrollView;
   final Audio41191 audio;

   ScrollRunnable41191(Audio41191 audio41191, ScrollView scrollview)
   {
      audio = audio41191;
      scrollView = scrollview;
   }

   @Override
   public final void run()
   {
      scrollView.scrollTo(0, audio.scrollY);
   }
}
