package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A simple class to handle binding the cache service to the activity.
 *
 */
/*package*/ final class CacheServiceConnection204 implements ServiceConnection {
	final Audio41204 audio;
	
	/*package*/ CacheServiceConnection204(final Audio41204 a) {
		audio = a;
	}
	
	/**
	 * On connect the cache loads from a file named after this activity class, so each activity
	 * keeps its own cache file.
	 */
	@Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
    	// Get the service.
    	audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    	audio.cacheBound = true;
    	audio.cacheService.requestLoad("Audio41204_cache.dat");
    	Audio41204.currentListPosition();
    	audio.syncCacheState();
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
    	// cacheBound is true only between the connect and disconnect callbacks.
    	audio.cacheBound = false;
    	Audio41204.clearCacheState(audio);
    	Audio41204.currentListPosition();
    }
}
