/*
 * When the cache service binds, stores it on Audio41198, sets mCacheServiceBound, asks the service
 * to load the state file "Audio41198_cache.dat" and then syncs the activity's cache state. On
 * disconnection it clears the flag and runs the activity's own cleanup step. mAudioCacheService
 * keeps its last value after disconnection.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9
    implements ServiceConnection
{

    CacheServiceConnection9(Audio41198 audio41198)
    {
        audio = audio41198;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        audio.mAudioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.mCacheServiceBound = true;
        audio.mAudioCacheService.requestLoad("Audio41198_cache.dat");
        audio.syncCacheState();
        Audio41198.access$4600();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        audio.mCacheServiceBound = false;
        Audio41198.access$7400(audio);
        Audio41198.access$4600();
    }

    final Audio41198 audio;
}
