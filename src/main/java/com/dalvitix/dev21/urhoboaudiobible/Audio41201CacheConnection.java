/*
 * On connect, stores the cache service, sets cacheServiceBound, requests the screen's cache file
 * and refreshes button state. On disconnect it clears the flag first, so
 * onCacheServiceDisconnected and the button refresh both see an unbound service.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41201CacheConnection implements ServiceConnection

{

    final Audio41201 activity;



Audio41201CacheConnection(Audio41201 activity)
{
    this.activity = activity;
}



@Override
public final void onServiceConnected(ComponentName name, IBinder service)
{
    ServiceBinder binder = (ServiceBinder) service;
    activity.audioCacheService = (AudioCacheService) binder.getService();
    activity.cacheServiceBound = true;
    activity.audioCacheService.requestLoad("Audio41201_cache.dat");
    activity.updateButtonState();
}



@Override
public final void onServiceDisconnected(ComponentName name)
{
    activity.cacheServiceBound = false;
    activity.onCacheServiceDisconnected();
    activity.updateButtonState();
}


}
