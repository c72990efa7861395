/*
 * A click on any button of the dialog, whatever the which value, clears the screen's
 * showingTrackInfo flag.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41201ClickListener
  implements DialogInterface.OnClickListener
{
  final Audio41201 audio;
  
  Audio41201ClickListener(Audio41201 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.audio.showingTrackInfo = false;
  }
}
