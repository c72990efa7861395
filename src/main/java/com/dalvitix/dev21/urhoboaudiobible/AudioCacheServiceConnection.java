/*
 * Gives an Audio41193 screen the bound AudioCacheService: on connect it stores the service and
 * sets the flag, then asks for the cache file and syncs the screen's states.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for Audio41193, which loads this screen's own cache file.
 */
final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio41193 audio;

    AudioCacheServiceConnection(Audio41193 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Any binder other than a ServiceBinder throws ClassCastException here.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.requestLoad("Audio41193_cache.dat");
        audio.syncCacheStates();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The service reference stays set; only the flag drops.
        audio.cacheServiceBound = false;
    }
}
