/*
 * Installs playlists that Audio41193_PlaylistManager reports as loaded or expanded into an
 * Audio41193 screen. The playlist is read from the manager's static current-playlist slot, not
 * from the intent. The stored shuffle and repeat modes are applied and the list and indicators
 * refreshed. The service receives the playlist only if it has none or an equal one. A failed load
 * starts an expansion, and an expansion error hides the refresh spinner.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41193$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio41193 audio;

    public Audio41193$PlaylistManagerReceiver(Audio41193 activity) {
        audio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Hand the new playlist to the service only when it has none or
            // already holds the same one.
            boolean setPlaylist = audio.audioService != null &&
                    (audio.audioService.getPlaylist() == null ||
                            audio.audioService.getPlaylist().
                                    matches(audio.playlist));

            // The modes come from the preferences, so they override whatever modes the stored
            // playlist carried.
            RepeatMode repeatMode = audio.getRepeatMode();
            PlayOrder shuffleMode = audio.getShuffleMode();

            Playlist pmCopy = Audio41193_PlaylistManager.getCurrentPlaylist();

            // An empty slot leaves the screen's playlist and list as they were.
            if (pmCopy != null) {
                audio.playlist = pmCopy;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlayOrder(shuffleMode);

                // onPlaylistServiceStarted can carry the service's current track index over into
                // the new playlist before the list is redrawn.
                audio.onPlaylistServiceStarted(audio.playlist);

                audio.updateList(audio.getListView());
                audio.updateShuffleIndicator(audio.getShuffleMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());
                // Only the loaded case saves again here; expansions are requested with
                // SAVE_AFTER_EXPANDING set, as expandPlaylist shows.
                audio.savePlaylist();

                if (setPlaylist) {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.setPlayerType(0);
                }

                audio.updateSeekBar();

                // A playlist installed while the service is paused on it gets the paused look: the
                // progress helper starts.
                if (audio.audioService != null &&
                        audio.isPlayingPlaylist() &&
                        audio.audioService.getPlaybackState() == PlaybackState.
                                Paused) {
                    if (audio.progressHelper != null) {
                        audio.progressHelper.start();
                    }
                }
            }
        }

        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // There is no usable saved copy, so the playlist is rebuilt from resources;
            // expandPlaylist also shows the spinner.
            audio.expandPlaylist();
        }

        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean setPlaylist = audio.audioService != null &&
                    (audio.audioService.getPlaylist() == null ||
                            audio.audioService.getPlaylist().
                                    matches(audio.playlist));

            RepeatMode repeatMode = audio.getRepeatMode();
            PlayOrder shuffleMode = audio.getShuffleMode();

            Playlist pmCopy = Audio41193_PlaylistManager.getCurrentPlaylist();

            if (pmCopy != null) {
                audio.playlist = pmCopy;

                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlayOrder(shuffleMode);

                audio.onPlaylistServiceStarted(audio.playlist);

                audio.updateList(audio.getListView());
                audio.updateShuffleIndicator(audio.getShuffleMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());

                if (setPlaylist) {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.setPlayerType(0);
                }
            }

            // This runs even when the slot is empty, so the spinner that expandPlaylist started
            // always ends.
            audio.hideProgress();
        }

        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Nothing to do once the playlist has been saved.
        }

        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String statusString =
                    intent.
                            getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a status name that PlaylistStatus
                // lacks.
                PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                switch (status) {
                    // Only ERROR_EXPANDING hides the spinner; other error statuses change nothing
                    // here.
                    case ERROR_EXPANDING:
                        audio.hideProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
