/*
 * Applies the playlist manager's results to the list screen. A loaded or expanded playlist
 * replaces the activity's playlist, takes the stored shuffle and repeat settings, is handed to the
 * audio service and is redrawn. A failed load starts an expansion instead, and an ERROR whose
 * status is ERROR_EXPANDING removes the refresh spinner. The playlist itself comes from the
 * manager's static current playlist, not from the intent.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41195$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio41195 activity;

    public Audio41195$PlaylistManagerReceiver(Audio41195 audio) {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Decided before the playlist is replaced, by comparing the service's playlist with the
        // activity's old one. A bound service with no playlist counts as a match and an unbound
        // service never does, so the audioService calls further down only run when it is non-null.
        boolean samePlaylist;
        String action = intent.getAction();
        if ("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (activity.audioService != null) {
                samePlaylist = true;
                if (activity.audioService.getPlaylist() != null) {
                    samePlaylist = activity.audioService.getPlaylist().matches(activity.playlist);
                }
            }
            else {
                samePlaylist = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            // With no current playlist in the manager, a load changes nothing on screen.
            Playlist p = Audio41195_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListView(activity.getListView());
                activity.updateModeIcons();

                // Only the load path writes the file back through the manager; an expansion
                // already asks for saving in the intent that expandPlaylist sends.
                activity.savePlaylistFile();

                if (samePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }

                activity.updateSeekBar();

                // After a reload, a paused service on this playlist restarts the clock blink, so
                // the paused look survives.
                if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
                    if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                        activity.startTimeBlink();
                    }
                }
            }

        }
        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to building the playlist again from its resources through
            // expandPlaylist.
            activity.expandPlaylist();
        }
        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService != null) {
                samePlaylist = true;
                if (activity.audioService.getPlaylist() != null) {
                    samePlaylist = activity.audioService.getPlaylist().matches(activity.playlist);
                }
            }
            else {
                samePlaylist = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist p = Audio41195_PlaylistManager.getCurrentPlaylist();

            if (p != null) {
                activity.playlist = p;

                activity.playlist.setRepeatMode(repeatMode);

                activity.playlist.setPlayOrder(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListView(activity.getListView());
                activity.updateModeIcons();

                if (samePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }
            }

            // Runs whether or not a playlist arrived, so the refresh spinner is removed once the
            // expansion reports back.
            activity.hideRefreshProgress();

        }
        else if (!"com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                PlaylistStatus playlistManagerStatus;
                try {
                    playlistManagerStatus = PlaylistStatus.valueOf(statusString);
                }
                catch (IllegalArgumentException e) {
                    return;
                }
                switch (playlistManagerStatus) {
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
