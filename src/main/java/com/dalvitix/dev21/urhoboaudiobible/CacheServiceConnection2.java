/*
 * Connects Audio41182 to the cache service. On connect it stores the service, asks it to load a
 * fixed cache file and starts a cache sync. On disconnect it clears the bound flag and calls
 * onCacheDisconnected.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for AudioCacheService binding.
 */
final class CacheServiceConnection2 implements ServiceConnection {

    private final Audio41182 audio;

    CacheServiceConnection2(Audio41182 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheBound = true;
        // The load is requested before runCacheSync starts, so the sync begins after the cache
        // file load has been asked for.
        audio.audioCacheService.requestLoad("Audio41182_cache.dat");

        Audio41182.getPlaylistForQueue();
        audio.runCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared here; audioCacheService keeps its last reference.
        audio.cacheBound = false;
        Audio41182.onCacheDisconnected(audio);

        Audio41182.getPlaylistForQueue();
    }
}
