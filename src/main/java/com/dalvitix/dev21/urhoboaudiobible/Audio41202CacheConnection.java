/*
 * Keeps the screen's link to the cache service. On connect it stores the service, sets cacheBound
 * and asks the service to load the screen's cache data file. On disconnect it clears the flag and
 * the stored binding.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41202CacheConnection
  implements ServiceConnection
{
  final Audio41202 audio;
  
  Audio41202CacheConnection(Audio41202 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.audio.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.audio.cacheBound = true;
    // The load is requested only after the service reference is stored on the screen.
    this.audio.audioCacheService.requestLoad("Audio41202_cache.dat");
    // The returned position is not used here.
    Audio41202.getPlaylistPosition();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.cacheBound = false;
    Audio41202.clearCacheBinding(this.audio);
    Audio41202.getPlaylistPosition();
  }
}
