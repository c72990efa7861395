/*
 * Tracks Audio41191's link to its AudioCacheService, and each callback ends with a call to
 * access$4600 on the activity.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
   final Audio41191 audio;

   AltCacheServiceConnection(Audio41191 audio41191)
   {
      audio = audio41191;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      // The binder is taken to be a ServiceBinder holding an AudioCacheService; any other binder
      // makes these casts throw ClassCastException.
      audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
      audio.playlistLoaded = true;
      // The load is requested only after the service reference and playlistLoaded are stored.
      audio.audioCacheService.requestLoad("Audio41191_cache.dat");
      Audio41191 audio41191 = audio;
      audio41191.access$4600();
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      // Only the flag and access$7400 change state here; audioCacheService keeps its last
      // reference.
      audio.playlistLoaded = false;
      audio.access$7400(audio);
      Audio41191 audio41191 = audio;
      audio41191.access$4600();
   }
}
