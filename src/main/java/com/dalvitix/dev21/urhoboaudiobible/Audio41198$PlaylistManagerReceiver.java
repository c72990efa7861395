/*
 * Applies the playlist manager's results to the Audio41198 activity. A loaded or expanded list is
 * taken from the manager's static holder, given the repeat mode and play order from preferences,
 * handed to the service and shown; a load that found nothing starts an expansion instead.
 * Expansion and its errors also end the refresh spinner. The activity registers it in onStart and
 * unregisters it in onStop.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast listener for the playlist manager
 */
public class Audio41198$PlaylistManagerReceiver extends BroadcastReceiver {

    /** The associated activity */
    final Audio41198 activity;

    /** Class Constructor */
    public Audio41198$PlaylistManagerReceiver(Audio41198 activity) {
        super();
        this.activity = activity;
    }

    /** Update the list and hide spinners as needed */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts true and is cleared when no service is bound or the service holds a list that
        // does not match the current one. A bound service with no playlist at all keeps it true,
        // so that service is given the new list too.
        boolean playingPlaylist = true;
        String action = intent.getAction();

        if ("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This test runs before mPlaylist is replaced, so it compares the service's list with
            // the list about to be superseded.
            if (activity.mAudioService == null
                    || (activity.mAudioService.getPlaylist() != null
                    && !activity.mAudioService.getPlaylist().matches(activity.mPlaylist))) {
                playingPlaylist = false;
            }

            // The modes come from the activity's getters, which prefer the stored preferences, so
            // they override whatever settings the loaded list carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();

            // A null holder makes this broadcast a no-op: the list, indicators and spinner keep
            // their state.
            Playlist plist = Audio41198_PlaylistManager.getCurrentPlaylist();
            if (plist != null) {
                activity.mPlaylist = plist;
                activity.mPlaylist.setRepeatMode(repeatMode);
                activity.mPlaylist.setPlayOrder(playOrder);

                // Order matters: syncServicePlaylist first carries the service's current track
                // index into the new list, and only then are the rows and mode indicators redrawn
                // from it.
                activity.syncServicePlaylist(activity.mPlaylist);
                activity.updateList(activity.getListView());
                activity.updateModeIndicators();

                // Saving restages this same object in the manager's holder before the save request
                // starts.
                activity.savePlaylist();

                // Only when the service was already on this playlist does it receive the new
                // object, with player type 0.
                if (playingPlaylist) {
                    // mAudioService is non-null here, because playingPlaylist stays true only when
                    // a service was bound.
                    activity.mAudioService.setPlaylist(activity.mPlaylist);
                    activity.mAudioService.setPlayerType(0);
                }

                // A service paused on this playlist gets the blinking time, matching what a Paused
                // state broadcast would show.
                activity.updateSeekBar();
                if (activity.mAudioService != null && activity.isPlayingPlaylist()
                        && activity.mAudioService.getPlaybackState() == PlaybackState.Paused) {
                    activity.startTimeBlinking();
                }
            }
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No usable saved list: the activity builds a fresh one and asks the manager to expand
            // it from the resource arrays.
            activity.expandPlaylist();
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            if (activity.mAudioService == null
                    || (activity.mAudioService.getPlaylist() != null
                    && !activity.mAudioService.getPlaylist().matches(activity.mPlaylist))) {
                playingPlaylist = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();

            // New expanded list available
            Playlist plist = Audio41198_PlaylistManager.getCurrentPlaylist();
            // Same steps as the loaded case, minus savePlaylist and the seek bar update; the
            // expand request already asked the manager to save afterwards.
            if (plist != null) {
                activity.mPlaylist = plist;
                activity.mPlaylist.setRepeatMode(repeatMode);
                activity.mPlaylist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.mPlaylist);
                activity.updateList(activity.getListView());
                activity.updateModeIndicators();

                if (playingPlaylist) {
                    activity.mAudioService.setPlaylist(activity.mPlaylist);
                    activity.mAudioService.setPlayerType(0);
                }
            }

            // Hide the refresh indicator on the options menu
            activity.hideRefreshProgress();
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Nothing to do once the playlist is saved
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusMessage = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
            if (statusMessage != null) {
                // valueOf throws for a status text that names no PlaylistStatus. Only
                // ERROR_EXPANDING changes the UI; other error statuses are ignored.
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
