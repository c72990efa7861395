/*
 * Cancels an Audio41191 screen's track-info task when its progress dialog is cancelled, then calls
 * two helpers and removes dialog 3; with no task set, nothing happens.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
   final Audio41191 audio;

   ProgressCancelListener(Audio41191 audio41191)
   {
      audio = audio41191;
   }

   @Override
   public final void onCancel(DialogInterface dialoginterface)
   {
      if(audio.trackInfoTask != null)
      {
         audio.trackInfoTask.cancel(true);
         audio.access$5100(audio);
         audio.access$4400(audio);
         audio.removeDialog(3);
      }
   }
}
