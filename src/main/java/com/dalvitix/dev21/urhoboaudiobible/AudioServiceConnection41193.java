/*
 * Runs when the playback service binds. It stores the service on the Audio41193 screen and
 * refreshes the seek bar and paused state. It then reconciles playlists: a service with no tracks
 * adopts the screen's playlist, and a matching one replaces the screen's copy. A pending start
 * then restores the list sync and view before binding finishes.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection41193 implements ServiceConnection {
    AudioServiceConnection41193(Audio41193 audio41193) {
        audio = audio41193;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder holding an AudioService, or the cast throws.
        audio.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio41193.refreshSeekState();
        if (audio.audioService.getPlaybackState() == PlaybackState.Paused)
            Audio41193.refreshPausedState(audio);
        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, adopts this screen's playlist, with
            // player type 0.
            if (playlist == null || playlist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.setPlayerType(0);
                audio.audioService.setAutoPlay(Audio41193.getListPosition());
            } else
            if (audio.playlist.matches(playlist)) {
                // The screen and its adapter now share the service's playlist object, so index and
                // state changes made by the service show in the list.
                audio.playlist = playlist;
                audio.audioService.setPlayerType(0);
                audio.audioService.setAutoPlay(Audio41193.getListPosition());
                Audio41193.getListPosition();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) audio.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio41193.getListPosition();
            if (audio.startPlaybackPending) {
                Audio41193.restorePlaylistSync(audio);
                Audio41193.restorePlaylistView(audio);
            }
        }
        Audio41193.finishServiceBinding(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the flag is cleared; audioService keeps its last reference.
        audio.serviceBound = false;
    }

    final Audio41193 audio;
}
