/*
 * On connect, stores the cache service in Audio41187, sets cacheServiceBound, asks it to load
 * "Audio41187_cache.dat" and then calls syncCacheState. On disconnect, clears cacheServiceBound
 * and calls access$7400 and access$4600.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection 
{
    final Audio41187 activity;
    
    CacheServiceConnection4(Audio41187 act)
    {
        activity = act;
    }
    
	@Override
    public final void onServiceConnected(ComponentName name, IBinder service) 
    {
    	// The following requestLoad call goes to this stored service, so the assignment has to
    	// come first.
    	activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
    	activity.cacheServiceBound = true;
        activity.cacheService.requestLoad("Audio41187_cache.dat");
        Audio41187.access$4600();
        activity.syncCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) 
    {
        activity.cacheServiceBound = false;
        Audio41187.access$7400(activity);
        Audio41187.access$4600();
    }

}
