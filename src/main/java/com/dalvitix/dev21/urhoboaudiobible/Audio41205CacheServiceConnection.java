/*
 * Receives the cache service binder. On connect it stores the service, sets the bound flag before
 * anything else, asks the service to load Audio41205_cache.dat and then syncs cache state; on
 * disconnect it clears the flag and calls onCacheServiceLost.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41205CacheServiceConnection implements ServiceConnection
{
	final Audio41205 activity;
	
	Audio41205CacheServiceConnection(Audio41205 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;

		activity.cacheService.requestLoad("Audio41205_cache.dat");
		activity.syncCacheState();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		activity.cacheServiceBound = false;
		activity.onCacheServiceLost();
	}
}
