/*
 * Connects Audio41195 to the audio cache service. On connect it stores the service, sets
 * cacheBound, asks the service to load this screen's cache file and then syncs the cache state. On
 * disconnect it clears cacheBound and the binding.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
    final Audio41195 owner;

    CacheServiceConnection7(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.cacheBound = true;
        // The load is requested before syncCacheState, using a file name fixed for this screen.
        owner.audioCacheService.requestLoad("Audio41195_cache.dat");
        owner.syncCacheState();
        Audio41195.getSelectedIndex();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.cacheBound = false;
        owner.clearCacheBinding();
        Audio41195.getSelectedIndex();
    }
}
