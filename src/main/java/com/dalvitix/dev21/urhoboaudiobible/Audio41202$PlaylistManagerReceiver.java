/*
 * Carries the playlist manager's broadcasts into one Audio41202 screen. When a playlist has been
 * loaded or expanded, it takes the manager's current playlist, gives it the screen's stored repeat
 * mode and play order, hands it to the service, and redraws the list and the mode indicators. A
 * not-loaded result starts an expansion instead, and the expansion's own broadcast later comes
 * back here. Whether the service was playing this screen's playlist is judged before the swap,
 * because the swap replaces the playlist it is compared against. Saved broadcasts are ignored, and
 * among the error statuses only ERROR_EXPANDING has an effect: it hides the refresh spinner.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41202$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * The receiver keeps the screen it updates for its whole life. onStart builds and registers
     * it, and onStop unregisters it and drops the reference.
     */
    public Audio41202$PlaylistManagerReceiver(final Audio41202 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service counts as playing this list when it exists and either has no playlist
            // yet or holds one that matches the screen's current playlist. For example, a service
            // playing another screen's list gives false here, so its playback is left alone below.
            boolean isPlayingPlaylist = this.activity.audioService != null
                    && (this.activity.audioService.getPlaylist() == null
                    || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
            // Keep behavior consistent when new playlist file is loaded
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            // getRepeatMode and getPlaylistMode read the stored preferences first, so the new
            // playlist takes the modes the user last chose rather than any stored in the loaded
            // file.
            final PlayOrder playlistMode = this.activity.getPlaylistMode();

            // A null result means nothing usable arrived, and the screen keeps the playlist it
            // already had.
            final Playlist newPlaylist = Audio41202_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                // The service's current index and playback state are carried over to the new
                // object before anything else uses it.
                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

                // Saved at once so the file records the screen's modes. savePlaylistFile also
                // publishes this playlist as the manager's current one.
                this.activity.savePlaylistFile();

                // Only a service that was on this screen's list is switched to the new object.
                // Player type 0 is the value every setPlayerType call on this screen passes.
                if (isPlayingPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.setPlayerType(0);
                }
                this.activity.updatePlaybackViews();
                // A service paused on this playlist gets the progress controller started again, as
                // showPausedState does on connect.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (this.activity.progressController != null) {
                        this.activity.progressController.start();
                    }
                }
            }
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // There was no file to load, so the playlist is built from the resource arrays and the
            // manager is asked to expand it. Its answer arrives as PLAYLIST_EXPANDED or as an
            // ERROR status.
            this.activity.expandPlaylist();
        } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This is the same swap as for a loaded playlist, with two differences: nothing is
            // saved here, because expandPlaylist already asks the manager to save after expanding,
            // and the spinner is hidden whether or not a playlist came back.
            boolean isPlayingPlaylist = this.activity.audioService != null
                    && (this.activity.audioService.getPlaylist() == null
                    || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
            // Keep behavior consistent when new playlist file is loaded
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlayOrder playlistMode = this.activity.getPlaylistMode();

            final Playlist newPlaylist = Audio41202_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

                if (isPlayingPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.setPlayerType(0);
                }
            }
            this.activity.hideRefreshProgress();
        } else if (!"com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the status name is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default:
                            break;

                        // Only a failed expansion matters here: it ends the refresh spinner that
                        // expandPlaylist showed.
                        case ERROR_EXPANDING:
                            this.activity.hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    final Audio41202 activity;
}
