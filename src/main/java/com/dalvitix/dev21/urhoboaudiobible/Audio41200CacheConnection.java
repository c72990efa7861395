package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service to this screen; the connected flag is set before loading so the cache
 * sync that follows sees a bound service.
 */
final class Audio41200CacheConnection implements ServiceConnection

{

    final Audio41200 activity;



Audio41200CacheConnection(Audio41200 activity)
{
    this.activity = activity;
}



@Override
public final void onServiceConnected(ComponentName name, IBinder service)
{
    // The binder must be a ServiceBinder, or this cast throws ClassCastException.
    ServiceBinder binder = (ServiceBinder) service;
    activity.audioCacheService = (AudioCacheService) binder.getService();
    activity.serviceConnected = true;

    // Each screen loads its own cache file, named after the screen.
    activity.audioCacheService.requestLoad("Audio41200_cache.dat");
    Audio41200.getSavedPosition();
    activity.syncCacheState();
}



@Override
public final void onServiceDisconnected(ComponentName name)
{
    activity.serviceConnected = false;
    // The flag is cleared before the handler runs, so the handler sees an unbound state.
    activity.onCacheServiceDisconnected();

    Audio41200.getSavedPosition();
}


}
