/*
 * Binds Audio41181 to the cache service. On connect it stores the service, sets serviceReady,
 * requests a load of the screen's own cache file and then runs a cache sync. On disconnect it
 * drops the ready flag and hands the rest to the screen's disconnect handler.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection41181 implements ServiceConnection {
    CacheServiceConnection41181(Audio41181 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        audio.cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        audio.serviceReady = true;
        audio.cacheService.requestLoad("Audio41181_cache.dat");
        Audio41181.getListPosition();
        audio.runCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // cacheService is not nulled here; only the flag changes.
        audio.serviceReady = false;
        Audio41181.handleCacheDisconnect(audio);
        Audio41181.getListPosition();
    }

    final Audio41181 audio;
}
