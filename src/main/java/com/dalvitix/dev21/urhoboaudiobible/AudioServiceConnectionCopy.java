/*
 * Binds the Audio41196 screen to the playback service. On connect it stores the service, sets
 * serviceBound, refreshes the seek bar and playback state, and then checks the service's playlist
 * against the screen's own. The screen's fields are written directly, so its playlist has to be
 * set before binding for it to be handed over or matched. A disconnect clears only serviceBound.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionCopy implements ServiceConnection {
    final Audio41196 owner;

    AudioServiceConnectionCopy(Audio41196 audio) {
        owner = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Casting fails with ClassCastException unless the binder is a ServiceBinder whose service
        // is an AudioService.
        owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        owner.serviceBound = true;
        owner.refreshSeekBar();
        Audio41196.refreshPlaybackState();

        // A paused service is mirrored on the screen before any playlist work.
        if (owner.audioService.getPlaybackState() == PlaybackState.Paused) {
            owner.syncPausedState();
        }

        // A null screen playlist skips both handing over and matching.
        if (owner.playlist != null && owner.audioService != null) {
            Playlist servicePlaylist = owner.audioService.getPlaylist();
            // An empty service gets this playlist, with player type 0 and the screen's flag.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.setPlayerType(0);
                owner.audioService.setAutoPlay(Audio41196.getSelectedIndex());
            } else if (owner.playlist.matches(servicePlaylist)) {
                owner.playlist = servicePlaylist;
                owner.audioService.setPlayerType(0);
                owner.audioService.setAutoPlay(Audio41196.getSelectedIndex());
                Audio41196.getSelectedIndex();
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio41196.getSelectedIndex();
            // Pending selection, then pending scroll, are applied only when pendingPlaylistSync is
            // set.
            if (owner.pendingPlaylistSync) {
                owner.applyPendingSelection();
                owner.applyPendingScroll();
            }
        }

        // Runs after every connect, whatever branch was taken above.
        owner.finishServiceSetup();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.serviceBound = false;
    }
}
