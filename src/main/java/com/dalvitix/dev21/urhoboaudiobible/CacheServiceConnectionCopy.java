/*
 * Connects Audio41196 to the audio cache service, using infoLoading as the bound flag. On connect
 * it stores the service, asks it to load the screen's own cache file and then syncs the cache
 * state. On disconnect it clears the flag and the binding.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionCopy implements ServiceConnection {
    final Audio41196 owner;

    CacheServiceConnectionCopy(Audio41196 audio) {
        owner = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.infoLoading = true;
        // This screen's fixed cache file is requested before the state sync runs.
        owner.audioCacheService.requestLoad("Audio41196_cache.dat");
        owner.syncCacheState();
        Audio41196.getSelectedIndex();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.infoLoading = false;
        owner.clearCacheBinding();
        Audio41196.getSelectedIndex();
    }
}
