/*
 * Each run flips blinkView between visible and invisible, so repeated runs make it blink; nothing
 * happens while the view is null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class Audio41202BlinkRunnable
  implements Runnable
{
  final Audio41202 audio;
  
  Audio41202BlinkRunnable(Audio41202 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    if (this.audio.blinkView != null)
    {
      if (this.audio.blinkVisible) {
        this.audio.blinkView.setVisibility(View.VISIBLE);
      } else {
        this.audio.blinkView.setVisibility(View.INVISIBLE);
      }
      // Toggled after use, so the flag holds the visibility the next run will apply.
      this.audio.blinkVisible = (!this.audio.blinkVisible);
    }
  }
}
