/*
 * Scrolls the given ScrollView to Audio41190's scrollY, keeping x at 0. The value is read when the
 * runnable runs, not when it is built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
   final ScrollView scrollView;
   final Audio41190 audio;

   ScrollRunnable2(Audio41190 audio41190, ScrollView scrollview)
   {
      audio = audio41190;
      scrollView = scrollview;
   }

   @Override
   public final void run()
   {
      scrollView.scrollTo(0, audio.scrollY);
   }
}
