/*
 * Clears Audio41190's showingTrackInfo flag when the dialog button it is attached to is clicked;
 * which button was clicked is ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
   final Audio41190 audio;

   DialogOkListener(Audio41190 audio41190)
   {
      audio = audio41190;
   }

   @Override
   public final void onClick(DialogInterface dialoginterface, int i)
   {
      audio.showingTrackInfo = false;
   }
}
