/*
 * Cancelling the dialog while a track info lookup exists stops that lookup, clears the screen's
 * track info, and removes dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41202CancelTaskListener
  implements DialogInterface.OnCancelListener
{
  final Audio41202 audio;
  
  Audio41202CancelTaskListener(Audio41202 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Acts only while a lookup task exists. cancel(true) may interrupt its thread.
    if (this.audio.trackInfoTask != null)
    {
      this.audio.trackInfoTask.cancel(true);
      // removeDialog drops the dialog instance, so the next showDialog(3) builds a fresh one.
      Audio41202.updateTrackInfoView(this.audio);
      Audio41202.resetTrackInfo(this.audio);
      this.audio.removeDialog(3);
    }
  }
}
