/*
 * Connects the Audio41181 screen to the playback service. On connect it saves the service, sets a
 * bound flag, refreshes the seek display and handles a paused state. It then gives the service
 * this screen's playlist, or adopts the service's playlist when the two match. Disconnecting only
 * clears the bound flag.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection41181 implements ServiceConnection {
    AudioServiceConnection41181(Audio41181 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The cast to ServiceBinder and then AudioService throws ClassCastException if the service
        // returns any other binder type.
        audio.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio41181.refreshSeekState();
        if (audio.audioService.getPlaybackState() == PlaybackState.Paused)
            Audio41181.refreshPausedState(audio);
        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, adopts this screen's playlist, with
            // player type 0.
            if (playlist == null || playlist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.setPlayerType(0);
                audio.audioService.setAutoPlay(Audio41181.getListPosition());
            } else
            if (audio.playlist.matches(playlist)) {
                audio.playlist = playlist;
                audio.audioService.setPlayerType(0);
                audio.audioService.setAutoPlay(Audio41181.getListPosition());
                Audio41181.getListPosition();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) audio.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio41181.getListPosition();
            if (audio.needsPlaylistSync) {
                Audio41181.restorePlaylistSync(audio);
                Audio41181.restorePlaylistView(audio);
            }
        }
        // Called on each connect, whether or not the screen had a playlist.
        Audio41181.finishServiceBinding(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        audio.serviceBound = false;
    }

    final Audio41181 audio;
}
