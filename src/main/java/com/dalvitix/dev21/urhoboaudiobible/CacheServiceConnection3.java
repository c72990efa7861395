/*
 * Binds Audio41186 to the cache service: stores it, requests its data file be loaded, then syncs
 * cache state. On disconnect it clears the bound flag and the cache indicators.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3
	implements ServiceConnection
{
	final Audio41186 host;
	
	CacheServiceConnection3(Audio41186 host) {
		this.host = host;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
		host.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		host.isCacheServiceBound = true;
		// The load is requested before syncCacheState, so the sync starts after the request.
		host.audioCacheService.requestLoad("Audio41186_cache.dat");
		
		Audio41186.getPlaylistTag();
		host.syncCacheState();
	}
	
	public final void onServiceDisconnected(ComponentName name) {
		host.isCacheServiceBound = false;
		host.clearCacheStateIndicators();
		
		Audio41186.getPlaylistTag();
	}
}
