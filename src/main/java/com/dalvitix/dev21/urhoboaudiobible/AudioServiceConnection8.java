/*
 * When the player service binds, stores its handle on the Audio41198 activity, sets mServiceFlag,
 * refreshes the seek bar and resumes the paused view. It then reconciles the two playlists. A
 * missing or empty service playlist is replaced by the activity's. A matching one is adopted by
 * the activity and its list adapter. Disconnection only clears mServiceFlag, and mAudioService
 * keeps its last value.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection8
    implements ServiceConnection
{

    AudioServiceConnection8(Audio41198 audio41198)
    {
        audio = audio41198;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // Casts the binder to ServiceBinder, so this connection only works with a service whose
        // binder has that type.
        audio.mAudioService = (AudioService)((ServiceBinder)ibinder).getService();
        audio.mServiceFlag = true;
        audio.updateSeekBar();
        Audio41198.access$3900();
        if(audio.mAudioService.getPlaybackState() == PlaybackState.Paused)
            Audio41198.access$6400(audio);
        // A non-empty service playlist that does not match is left unchanged, and the activity
        // keeps its own.
        if(audio.mPlaylist != null && audio.mAudioService != null)
        {
            Playlist playlist = audio.mAudioService.getPlaylist();
            // Hand our playlist to the service unless it already holds a matching one.
            if(playlist == null || playlist.size() == 0)
            {
                audio.mAudioService.setPlaylist(audio.mPlaylist);
                audio.mAudioService.setPlayerType(0);
                audio.mAudioService.setAutoPlay(Audio41198.access$4600());
            } else
            if(audio.mPlaylist.matches(playlist))
            {
                // Adopting the service's instance means the activity, the service and the adapter
                // all share one Playlist object afterwards.
                audio.mPlaylist = playlist;
                audio.mAudioService.setPlayerType(0);
                audio.mAudioService.setAutoPlay(Audio41198.access$4600());
                Audio41198.access$4600();
                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            Audio41198.access$4600();
            if(audio.mRefreshPlaylist)
            {
                Audio41198.access$7200(audio);
                Audio41198.access$7300(audio);
            }
        }
        Audio41198.access$6700(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        audio.mServiceFlag = false;
    }

    final Audio41198 audio;
}
