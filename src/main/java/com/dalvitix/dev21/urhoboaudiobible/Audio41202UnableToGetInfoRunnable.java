/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the duration 1
 * is Toast.LENGTH_LONG.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class Audio41202UnableToGetInfoRunnable
  implements Runnable
{
  final Audio41202 audio;
  
  Audio41202UnableToGetInfoRunnable(Audio41202 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
