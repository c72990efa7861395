/*
 * Tracks the cache service binding for Audio41194. On connect it stores the service, sets
 * restartFlag, requests a load of the named cache file and syncs the cache state. On disconnect it
 * clears the flag and passes control to handleCacheDisconnect.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
	private final Audio41194 audio;
	
	CacheServiceConnection6(Audio41194 audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder serviceBinder = (ServiceBinder) service;
		audio.audioCacheService = (AudioCacheService) serviceBinder.getService();
       	audio.restartFlag = true;      
       	audio.audioCacheService.requestLoad("Audio41194_cache.dat");
       	audio.syncCacheState();
       	Audio41194.getStoredPosition();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// No longer bound
		audio.restartFlag = false;
		Audio41194.handleCacheDisconnect(this.audio);
		Audio41194.getStoredPosition();
	}
}
