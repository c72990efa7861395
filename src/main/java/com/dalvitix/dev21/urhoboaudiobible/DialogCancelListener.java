/*
 * Clears Audio41190's showingTrackInfo flag when the dialog it is attached to is cancelled rather
 * than confirmed.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
   final Audio41190 audio;

   DialogCancelListener(Audio41190 audio41190)
   {
      audio = audio41190;
   }

   @Override
   public final void onCancel(DialogInterface dialoginterface)
   {
      audio.showingTrackInfo = false;
   }
}
