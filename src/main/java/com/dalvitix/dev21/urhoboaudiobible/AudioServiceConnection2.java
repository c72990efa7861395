/*
 * Connects the Audio41182 screen to the audio service. On connect it stores the service, refreshes
 * the controls and playback UI, and restores the paused state when the service is paused. It then
 * reconciles the screen's playlist with the service's and may restore a saved playlist and
 * position, before it calls onServiceReady. On disconnect only the bound flag is cleared.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for AudioService binding.
 */
final class AudioServiceConnection2 implements ServiceConnection {

    private final Audio41182 audio;

    AudioServiceConnection2(Audio41182 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to ServiceBinder and its service to AudioService, so a binder of any
        // other type throws ClassCastException here.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;

        audio.refreshControls();
        Audio41182.updatePlaybackUi();

        // Only the Paused state calls restorePausedState; every other state skips it.
        PlaybackState state = audio.audioService.getPlaybackState();
        if (state == PlaybackState.Paused) {
            Audio41182.restorePausedState(audio);
        }

        // A missing or empty service playlist gets ours with player type 0. The same playlist held
        // by the service wins instead: our playlist and adapter take the service's, again with
        // player type 0.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.setPlayerType(0);
                audio.audioService.setAutoPlay(Audio41182.getPlaylistForQueue());
            } else if (audio.playlist.matches(servicePlaylist)) {
                audio.playlist = servicePlaylist;
                audio.audioService.setPlayerType(0);
                audio.audioService.setAutoPlay(Audio41182.getPlaylistForQueue());
                Audio41182.getPlaylistForQueue();
                // When the screen has no list adapter yet, only the playlist field takes the
                // service's playlist.
                PlaylistAdapter listAdapter = (PlaylistAdapter) audio.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(servicePlaylist);
                }
            }
            Audio41182.getPlaylistForQueue();
            // The restore calls run after both reconciliation branches, and only while the screen
            // holds a playlist and the service reference is set.
            if (audio.restoreOnConnect) {
                Audio41182.restoreSavedPlaylist(audio);
                Audio41182.restoreSavedPosition(audio);
            }
        }

        // This runs on every connect, including when the screen has no playlist and reconciliation
        // was skipped.
        Audio41182.onServiceReady(audio);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // audioService keeps its last reference; only serviceBound records that the binding is
        // gone.
        audio.serviceBound = false;
    }
}
