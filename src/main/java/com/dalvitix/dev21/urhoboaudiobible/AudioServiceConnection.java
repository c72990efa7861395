/*
 * Connects the Audio41180 screen to the playback service. On connect it stores the service on the
 * screen, sets a bound flag, refreshes the seek display and handles a paused state. It then
 * reconciles playlists: it either hands the screen's playlist to the service or adopts the
 * service's matching one. A disconnect clears only the bound flag.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    AudioServiceConnection(Audio41180 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder is cast to ServiceBinder and its service to AudioService, so any other binder
        // type throws ClassCastException here.
        audio.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio41180.refreshSeekState();
        if (audio.audioService.getPlaybackState() == PlaybackState.Paused)
            Audio41180.refreshPausedState(audio);
        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, adopts this screen's playlist, with
            // player type 0.
            if (playlist == null || playlist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.setPlayerType(0);
                audio.audioService.setAutoPlay(Audio41180.getListPosition());
            } else
            if (audio.playlist.matches(playlist)) {
                audio.playlist = playlist;
                audio.audioService.setPlayerType(0);
                audio.audioService.setAutoPlay(Audio41180.getListPosition());
                Audio41180.getListPosition();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) audio.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio41180.getListPosition();
            if (audio.needsPlaylistSync) {
                Audio41180.restorePlaylistSync(audio);
                Audio41180.restorePlaylistView(audio);
            }
        }
        // Runs on every connect, including when the screen has no playlist.
        Audio41180.finishServiceBinding(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        audio.serviceBound = false;
    }

    final Audio41180 audio;
}
