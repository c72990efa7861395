/*
 * Connects the cache service to an Audio41203 activity: on connect it stores the service, sets
 * bindRequested and asks the service to load the activity's cache file; on disconnect it clears
 * the flag and the activity's cache state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A simple class to handle binding the cache service to the activity.
 *
 */
/*package*/ final class CacheServiceConnection203 implements ServiceConnection {
	final Audio41203 audio;
	
	/*package*/ CacheServiceConnection203(final Audio41203 a) {
		audio = a;
	}
	
	@Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
    	// Get the service.
    	audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    	audio.bindRequested = true;
    	// The load goes through the field set just above, so it must come after that assignment.
    	audio.audioCacheService.requestLoad("Audio41203_cache.dat");
    	Audio41203.currentListPosition();
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
    	audio.bindRequested = false;
    	// The flag is cleared before the cache state is reset.
    	Audio41203.clearCacheState(audio);
    	Audio41203.currentListPosition();
    }
}
