package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41201CancelTaskListener
  implements DialogInterface.OnCancelListener
{
  final Audio41201 audio;
  
  Audio41201CancelTaskListener(Audio41201 audio)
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
      this.audio.resetTrackInfoState();
      this.audio.closeTrackInfoTask();
      this.audio.removeDialog(3);
    }
  }
}
