/*
 * Connects Audio41189 to the AudioCacheService. On connect it stores the service, asks it to load
 * the activity's cache file and syncs the cache state. On disconnect it clears the bound flag and
 * hands the loss to the activity.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41189CacheServiceConnection implements ServiceConnection {
	final Audio41189 audio;

	Audio41189CacheServiceConnection(Audio41189 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		audio.cacheServiceBound = true;
		audio.audioCacheService.requestLoad("Audio41189_cache.dat");
		Audio41189.getPlaylistIndex();
		audio.syncCacheState();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		audio.cacheServiceBound = false;
		Audio41189.handleCacheServiceDisconnected(audio);
		Audio41189.getPlaylistIndex();
	}

}
