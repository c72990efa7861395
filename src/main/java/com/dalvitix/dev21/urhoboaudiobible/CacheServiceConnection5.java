/*
 * Tracks Audio41190's link to its AudioCacheService. On connect it sets bound and requests
 * Audio41190_cache.dat. On disconnect it clears bound and calls access$7400. Each callback ends
 * with access$4600.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
   final Audio41190 audio;

   CacheServiceConnection5(Audio41190 audio41190)
   {
      audio = audio41190;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
      // ClassCastException.
      audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
      audio.bound = true;
      audio.audioCacheService.requestLoad("Audio41190_cache.dat");
      Audio41190 audio41190 = audio;
      audio41190.access$4600();
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      // Only bound changes; audioCacheService keeps its last reference.
      audio.bound = false;
      audio.access$7400(audio);
      Audio41190 audio41190 = audio;
      audio41190.access$4600();
   }
}
