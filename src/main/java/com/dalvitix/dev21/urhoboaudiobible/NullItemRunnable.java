/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no trackInfo
 * field or showingTrackInfo changes.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class NullItemRunnable implements Runnable {
   final Audio41191 audio;

   NullItemRunnable(Audio41191 audio41191)
   {
      audio = audio41191;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
