/*
 * Stores the bound cache service in the activity, asks it to load the activity's own cache file,
 * then calls getSavedPlayOrder and syncCacheState; on disconnect it drops the reference and calls
 * getSavedPlayOrder again.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for Audio41185 and keeps cacheServiceConnected in step with the connection.
 */
final class Audio41185CacheConnection implements ServiceConnection {
  final Audio41185 activity;

  Audio41185CacheConnection(Audio41185 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    // Both casts assume the binder is a ServiceBinder holding an AudioCacheService; anything else
    // throws ClassCastException.
    this.activity.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.activity.cacheServiceConnected = true;
    this.activity.audioCacheService.requestLoad("Audio41185_cache.dat");
    this.activity.getSavedPlayOrder();
    this.activity.syncCacheState();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.cacheServiceConnected = false;
    this.activity.clearCacheReference();
    this.activity.getSavedPlayOrder();
  }
}
