/*
 * Binds Audio41180 to the cache service. On connect it saves the service, marks it ready, asks it
 * to load this screen's cache file and starts a cache sync. On disconnect it clears the ready flag
 * and lets the screen handle the loss.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    CacheServiceConnection(Audio41180 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        audio.serviceReady = true;
        audio.audioCacheService.requestLoad("Audio41180_cache.dat");
        Audio41180.getListPosition();
        audio.runCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        audio.serviceReady = false;
        Audio41180.handleCacheDisconnect(audio);
        Audio41180.getListPosition();
    }

    final Audio41180 audio;
}
