/*
 * Passes playlist-manager results on to the activity it was built with. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED both take the manager's static current playlist, reapply the persisted repeat
 * and play-order modes, hand it to the service through applyPlaylist and redraw the list.
 * PLAYLIST_NOT_LOADED falls back to expanding the playlist from resources. An ERROR broadcast with
 * status ERROR_EXPANDING only stops the refresh spinner. Every branch calls straight into the
 * activity, which registers this receiver in onStart and unregisters it in onStop.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41186$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio41186 activity;

	public Audio41186$PlaylistManagerReceiver(final Audio41186 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.dalvitix.dev21.urhoboaudiobible.Audio41186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before activity.playlist is replaced, so it compares the service's
			// playlist with the previous one. A bound service that holds no playlist also counts
			// as a match.
			boolean playlistMatches = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(activity.playlist));
			// The modes come from preferences, so they replace whatever modes the manager's
			// playlist carried.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playMode = activity.getPlaylistMode();
			final Playlist p = Audio41186_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
        activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playMode);
				activity.applyPlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateModeIcons();
				// Only the loaded case saves here. The expand intent already asks the manager to
				// save after expanding.
				activity.savePlaylist();
				if (playlistMatches) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
				// Refreshes the seek bar and time views. If the service is paused on this
				// playlist, the current time starts blinking.
				activity.onServiceReady();
				if (activity.audioService != null) {
					if (activity.isPlayingThisPlaylist()) {
						if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
							activity.startTimeBlinking();
						}
					}
				}
			}
		} else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playlistMatches = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(activity.playlist));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playMode = activity.getPlaylistMode();
			final Playlist p = Audio41186_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
        activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playMode);
				activity.applyPlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateModeIcons();
				if (playlistMatches) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
			}
			// Runs whether or not a playlist came back, so the spinner never stays on after an
			// expand finishes.
			activity.hideProgressIndicator();
		} else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41186.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusText = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. Any status other than ERROR_EXPANDING is ignored.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
          default:
            break;
				}
			}
		}
	}
}
