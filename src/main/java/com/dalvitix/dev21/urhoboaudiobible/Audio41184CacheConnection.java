/*
 * Stores the bound cache service in the activity, sets serviceBound, asks the service to load this
 * activity's cache file and then syncs cache state; on disconnect it clears the flag and the
 * reference.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41184CacheConnection implements ServiceConnection {
  final Audio41184 activity;

  Audio41184CacheConnection(Audio41184 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
    // ClassCastException.
    this.activity.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.activity.serviceBound = true;
    this.activity.audioCacheService.requestLoad("Audio41184_cache.dat");
    this.activity.getSavedPlayOrder();
    this.activity.syncCacheState();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.serviceBound = false;
    this.activity.clearCacheReference();
    this.activity.getSavedPlayOrder();
  }
}
