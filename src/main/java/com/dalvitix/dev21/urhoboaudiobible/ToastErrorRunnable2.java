/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, using the
 * activity as the toast context.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class ToastErrorRunnable2 implements Runnable {
   final Audio41190 audio;

   ToastErrorRunnable2(Audio41190 audio41190)
   {
      audio = audio41190;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
