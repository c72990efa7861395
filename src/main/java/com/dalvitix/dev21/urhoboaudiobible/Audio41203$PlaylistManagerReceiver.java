/*
 * Applies the playlist manager's broadcasts to the owning Audio41203 screen. A load or expansion
 * result replaces the screen's playlist with the manager's current one, reapplies the stored
 * shuffle and repeat modes, refills the list and indicators, and may hand the playlist to the
 * audio service. A failed load starts an expansion, and an expansion error only hides the refresh
 * spinner.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41203$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio41203 activity;

    public Audio41203$PlaylistManagerReceiver(Audio41203 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean shouldSync;
        Playlist savedPlaylist;
        String action = intent.getAction();
        if ("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist is replaced: the service takes the new playlist only
            // when it has none or its playlist matches the screen's old one, so playback of some
            // other list is left alone.
            shouldSync = (activity.audioService != null &&
                (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)));
            // Modes are read from the stored preferences rather than from the loaded playlist, so
            // the installed playlist always carries the user's current choice.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playMode = activity.getPlaylistMode();
            savedPlaylist = Audio41203_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
                activity.playlist = savedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only the LOADED branch writes the playlist back through the manager; the
                // EXPANDED branch skips this step.
                activity.savePlaylist();
                if (shouldSync) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }
                // When the service is already paused on this playlist, the blinking elapsed time
                // is started here.
                activity.updateSeekBar();
                if (activity.audioService != null) {
                    if (activity.isPlaybackActive()) {
                        if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (activity.progressHelper != null) {
                                activity.progressHelper.start();
                            }
                        }
                    }
                }
            }
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A load that found nothing falls back to building the playlist from the resource
            // arrays through expandPlaylist.
            activity.expandPlaylist();
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            shouldSync = (activity.audioService != null &&
                (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playMode = activity.getPlaylistMode();
            savedPlaylist = Audio41203_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
                activity.playlist = savedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (shouldSync) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }
            }
            // Runs even when the manager has no current playlist, so the spinner started by
            // expandPlaylist is stopped either way.
            activity.hideRefreshProgress();
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
            if (status != null) {
                // STATUS must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
