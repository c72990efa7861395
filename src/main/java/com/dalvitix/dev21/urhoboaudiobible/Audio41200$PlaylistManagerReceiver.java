/*
 * Applies the playlist manager's replies to the Audio41200 activity. On PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED it takes the list published through
 * Audio41200_PlaylistManager.getCurrentPlaylist, carries the stored repeat mode and play order
 * onto it, makes it the activity's playlist, pushes it to the player service and refreshes the
 * list and indicators. PLAYLIST_NOT_LOADED falls back to expanding the playlist, and ERROR hides
 * the refresh spinner when expansion failed.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41200$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio41200 activity;
	
	public Audio41200$PlaylistManagerReceiver(Audio41200 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context c, Intent intent) {
		String action = intent.getAction();

		if ("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Playlist loaded from file

			boolean isPlayingPlaylist = activity.audioService != null;

			// Decided before the activity's playlist is replaced: true when a service is bound and
			// it has no list or holds one matching the old list.
			if (isPlayingPlaylist) {
				Playlist audioList = activity.audioService.getPlaylist();
				isPlayingPlaylist = audioList == null
						|| audioList.matches(activity.playlist);
			}

			// Grab the state from the current playlist before overwriting it

			RepeatMode repeatMode = activity.currentRepeatMode();
			PlayOrder playOrder = activity.currentPlaylistMode();
			// A null result leaves the activity's playlist and the service untouched.
			Playlist newList = Audio41200_PlaylistManager.getCurrentPlaylist();

			if (newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateIndicators();
				// Only the loaded path saves here; the expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();

				// A service that was on the old list moves to the new one as player type 0.
				if (isPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}

				activity.refreshSeekBar();

				// refreshSeekBar sets the buttons but not the paused time display, so a paused
				// service restarts it here.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getPlaybackState() == PlaybackState.Paused) {
					activity.pauseTimeDisplay();
				}
			}
		}
		else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Come here if there is nothing in the saved playlist

			activity.expandPlaylist();
		}
		else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlayingPlaylist = activity.audioService != null;

			if (isPlayingPlaylist) {
				Playlist audioList = activity.audioService.getPlaylist();
				isPlayingPlaylist = audioList == null
						|| audioList.matches(activity.playlist);
			}

			// Grab the state from the current playlist before overwriting it

			RepeatMode repeatMode = activity.currentRepeatMode();
			PlayOrder playOrder = activity.currentPlaylistMode();
			Playlist newList = Audio41200_PlaylistManager.getCurrentPlaylist();

			if (newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateIndicators();

				if (isPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
			}

			// Runs whether or not a list arrived, so the spinner does not outlast the expansion.
			activity.hideRefreshProgress();
		}
		else if (!"com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only the ERROR action reaches this branch.
			String stage = intent
					.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");

			if (stage != null) {
				// The STATUS extra must name a PlaylistStatus constant; statuses other than
				// ERROR_EXPANDING are ignored below.
				PlaylistStatus values = PlaylistStatus
						.valueOf(stage);

				switch (values) {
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
