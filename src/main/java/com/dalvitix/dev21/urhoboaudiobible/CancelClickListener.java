/*
 * Clears audio.showingTrackInfo when its dialog is cancelled, reversing the true that
 * ErrorPostRunnable sets before showDialog(2).
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnCancelListener {
   final Audio41191 audio;

   CancelClickListener(Audio41191 audio41191)
   {
      audio = audio41191;
   }

   @Override
   public final void onCancel(DialogInterface dialoginterface)
   {
      audio.showingTrackInfo = false;
   }
}
