/*
 * Run scrolls the given ScrollView to x 0 and the trackInfoScrollY the screen holds at run time,
 * restoring its vertical position.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class Audio41202ScrollRunnable
  implements Runnable
{
  final Audio41202 audio;
  final ScrollView scrollView;
  
  Audio41202ScrollRunnable(Audio41202 audio, ScrollView scrollView)
  {
    this.audio = audio;
    this.scrollView = scrollView;
  }
  
  @Override
  public final void run()
  {
    this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
  }
}
