/*
 * When the dialog it is attached to is cancelled, marks the owning screen as no longer showing
 * track info.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41201CancelListener
  implements DialogInterface.OnCancelListener
{
  final Audio41201 audio;
  
  Audio41201CancelListener(Audio41201 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.audio.showingTrackInfo = false;
  }
}
