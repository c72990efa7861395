package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Class handles connecting to and disconnecting from the cache service
 */
final class CacheServiceConnection8 implements ServiceConnection {

    /**
     * The binder is cast to ServiceBinder, so any other binder throws ClassCastException. Saved
     * items reload from the cache file on every connection.
     */
    final Audio41197 audio;

    CacheServiceConnection8 (Audio41197 audio) {
        super ();
        this.audio = audio;
    }

    /**
     * Listener triggered upon connection to AudioCacheService
     */
    public final void onServiceConnected (ComponentName name,
                                          IBinder service) {
        // Get the AudioCacheService instance from the binder
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                .getService ();
        // Service is connected
        audio.bound = true;
        // Load saved items
        audio.audioCacheService.requestLoad ("Audio41197_cache.dat");
        audio.syncCacheState ();
        Audio41197.getCurrentIndex ();
    }

    /**
     * Listener triggered upon disconnection from AudioCacheService
     */
    public final void onServiceDisconnected (ComponentName name) {
        // Only bound is cleared before onCacheDisconnected runs, and audioCacheService keeps its
        // reference.
        audio.bound = false;
        audio.onCacheDisconnected ();
        Audio41197.getCurrentIndex ();
    }

}
