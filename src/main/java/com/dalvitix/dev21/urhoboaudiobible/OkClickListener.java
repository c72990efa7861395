/*
 * Clears audio.showingTrackInfo on any button click of its dialog, whatever i names;
 * CancelClickListener does the same on cancel.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
   final Audio41191 audio;

   OkClickListener(Audio41191 audio41191)
   {
      audio = audio41191;
   }

   @Override
   public final void onClick(DialogInterface dialoginterface, int i)
   {
      audio.showingTrackInfo = false;
   }
}
