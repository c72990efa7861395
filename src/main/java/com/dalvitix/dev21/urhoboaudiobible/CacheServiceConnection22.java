/*
 * On connect, stores the cache service in Audio41188, sets pendingFlag, asks the service to load
 * "Audio41188_cache.dat" and then calls syncCacheState. On disconnect, clears pendingFlag and
 * calls access$7400 and access$4600.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection 
{
    final Audio41188 activity;
    
    CacheServiceConnection22(Audio41188 act)
    {
        activity = act;
    }
    
	@Override
    public final void onServiceConnected(ComponentName name, IBinder service) 
    {
    	// requestLoad is called on the service stored here, so this assignment must come first.
    	activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
    	activity.pendingFlag = true;
        activity.cacheService.requestLoad("Audio41188_cache.dat");
        Audio41188.access$4600();
        activity.syncCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) 
    {
        activity.pendingFlag = false;
        Audio41188.access$7400(activity);
        Audio41188.access$4600();
    }

}
