/*
 * Wires the cache service into the activity. On connect it stores the binder's service, sets
 * isBound and requests a load of the named cache file, then reads the saved position and syncs the
 * cache state. On disconnect it clears isBound and the cache state and reads the saved position
 * again.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41183CacheConnection implements ServiceConnection
{
	final Audio41183 activity;
	
	Audio41183CacheConnection(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// The field is set before the calls below, so they can reach the service through the
		// activity.
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		activity.isBound = true;
		activity.audioCacheService.requestLoad("Audio41183_cache.dat");
		activity.getSavedPosition();
		activity.syncCacheState();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		activity.isBound = false;
		activity.clearCacheState();
		activity.getSavedPosition();
	}
}
