package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast listener for the playlist manager
 */
public class Audio41199$PlaylistManagerReceiver extends BroadcastReceiver {

    /** The associated activity */
    final Audio41199 activity;

    /** Class Constructor */
    public Audio41199$PlaylistManagerReceiver(Audio41199 activity) {
        super();
        this.activity = activity;
    }

    /** Update the list and hide spinners as needed */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Worked out before playlist is replaced. It is false when the service is unbound or
        // holds another playlist; a service with no playlist counts as playing this one.
        boolean playingPlaylist = true;
        String action = intent.getAction();

        if ("com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (activity.audioService == null
                    || (activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().matches(activity.playlist))) {
                playingPlaylist = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();

            // The manager hands the result over through its static getPlaylist. The stored repeat
            // and order modes are then reapplied to it.
            Playlist plist = Audio41199_PlaylistManager.getCurrentPlaylist();
            if (plist != null) {
                activity.playlist = plist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                activity.updateModeIndicators();

                activity.savePlaylist();

                // Only when the service was already on this playlist does it receive the new
                // object, with player type 0.
                if (playingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }

                activity.updateSeekBar();
                // A paused service keeps the progress timer stopped after the seek bar refresh.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    activity.startTimeBlinking();
                }
            }
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // With no usable saved list, the playlist is expanded from the resource arrays
            // instead.
            activity.expandPlaylist();
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            if (activity.audioService == null
                    || (activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().matches(activity.playlist))) {
                playingPlaylist = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();

            // New expanded list available
            Playlist plist = Audio41199_PlaylistManager.getCurrentPlaylist();
            if (plist != null) {
                activity.playlist = plist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                activity.updateModeIndicators();

                if (playingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }
            }

            // Hide the refresh indicator on the options menu
            activity.hideRefreshProgress();
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Nothing to do once the playlist is saved
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusMessage = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
            if (statusMessage != null) {
                // valueOf throws if STATUS is not a PlaylistStatus name. Only ERROR_EXPANDING
                // stops the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                switch (status) {
                    case ERROR_EXPANDING:
                        // Hide the refresh indicator on the options menu
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
