/*
 * Restores a vertical scroll position: run scrolls the given ScrollView to x 0 and to the
 * trackInfoScrollY that the screen holds when run executes, not when the runnable was built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class Audio41201ScrollRunnable
  implements Runnable
{
  final Audio41201 audio;
  final ScrollView scrollView;
  
  Audio41201ScrollRunnable(Audio41201 audio, ScrollView scrollView)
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
