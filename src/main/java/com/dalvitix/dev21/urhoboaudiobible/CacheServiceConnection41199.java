/*
 * Tracks the Audio41199 activity's binding to AudioCacheService. On connect it stores the service,
 * sets cacheServiceBound, asks the service to load Audio41199_cache.dat and then syncs the
 * activity's cache state; on disconnect it clears the flag and calls onCacheServiceLost.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection41199 implements ServiceConnection {
	CacheServiceConnection41199(Audio41199 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		this.activity.cacheServiceBound = true;
		this.activity.audioCacheService.requestLoad("Audio41199_cache.dat");
		this.activity.syncCacheState();
		Audio41199.getSavedPosition();
	}

	public final void onServiceDisconnected(ComponentName name) {
		this.activity.cacheServiceBound = false;
		Audio41199.onCacheServiceLost(this.activity);
		Audio41199.getSavedPosition();
	}

	final Audio41199 activity;
}
