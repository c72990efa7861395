/*
 * Connects the Audio41195 screen to the playback service. On connect it stores the service, sets
 * serviceBound, refreshes the seek bar and UI, and makes the screen's playlist agree with the one
 * the service holds. The screen's fields are written directly, so its playlist must be assigned
 * before binding if it is to be handed over or matched. On disconnect only serviceBound is
 * cleared, and the stored service reference stays as it was.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection6 implements ServiceConnection {
    final Audio41195 owner;

    AudioServiceConnection6(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService, or these casts throw
        // ClassCastException.
        owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        owner.serviceBound = true;
        owner.updateSeekBar();
        Audio41195.refreshUi();

        // A service that is already paused is reflected on the screen before the playlist check
        // runs.
        if (owner.audioService.getPlaybackState() == PlaybackState.Paused) {
            owner.syncPausedState();
        }

        // Without a screen playlist nothing is handed over or matched, and setup goes straight to
        // finishServiceSetup.
        if (owner.playlist != null && owner.audioService != null) {
            Playlist servicePlaylist = owner.audioService.getPlaylist();
            // The service has no playlist yet, so it is given this one, with player type 0 and the
            // screen's flag.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.setPlayerType(0);
                owner.audioService.setAutoPlay(Audio41195.getSelectedIndex());
            } else if (owner.playlist.matches(servicePlaylist)) {
                owner.playlist = servicePlaylist;
                owner.audioService.setPlayerType(0);
                owner.audioService.setAutoPlay(Audio41195.getSelectedIndex());
                Audio41195.getSelectedIndex();
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio41195.getSelectedIndex();
            // Selection is replayed before scroll, and only when a sync was recorded as pending.
            if (owner.pendingSelectionSync) {
                owner.applyPendingSelection();
                owner.applyPendingScroll();
            }
        }

        // Reached on every connection, whichever playlist branch ran.
        owner.finishServiceSetup();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.serviceBound = false;
    }
}
