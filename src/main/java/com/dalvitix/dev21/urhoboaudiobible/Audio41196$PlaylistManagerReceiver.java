/*
 * Applies the playlist manager service's results to the audio screen. A loaded or expanded
 * playlist replaces the screen's playlist, takes on the stored repeat and shuffle modes, is synced
 * to the audio service and is rebound to the list. A load that finds nothing starts an expansion,
 * and expansion results and expansion errors hide the refresh spinner. The new playlist is read
 * from Audio41196_PlaylistManager.getCurrentPlaylist, not from the intent.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41196$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio41196 activity;
	
	public Audio41196$PlaylistManagerReceiver(Audio41196 audio) {
		activity = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio41196 abact = activity;
		String action = intent.getAction();
		if ("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// sameList is computed before activity.playlist is replaced, so it compares the
			// service's list with the old one. A service with no playlist counts as the same, and
			// a missing service leaves it false, which keeps the setPlaylist call below from
			// running without a service.
			boolean sameList = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist == null ||
						servicePlaylist.matches(activity.playlist)) 
					sameList = true;
			}
			// Modes come from shared preferences, so a reloaded list keeps the user's current
			// choice rather than the modes saved with it.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			Playlist aplaylist = Audio41196_PlaylistManager.getCurrentPlaylist();
			if (aplaylist != null) {
				activity.playlist = aplaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				Audio41196.syncServicePlaylist(activity, activity.playlist);
				Audio41196.rebindList(abact, abact.getListView());
				Audio41196.refreshModeIcons(abact);
				// Only this branch saves; expandPlaylist already asks the manager to save after
				// expanding.
				abact.savePlaylist();
				if (sameList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
				abact.refreshSeekBar();
				// A paused service restarts progressHelper, as the Paused state broadcast does.
				if (abact.audioService != null && abact.isPlaylistPlaying()) {
					if (abact.audioService.getPlaybackState() == PlaybackState.Paused) {
						if (abact.progressHelper != null) {
							abact.progressHelper.start();
						}
					}
				}
			}
		} else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist, expandPlaylist builds one, and its result comes back as
			// PLAYLIST_EXPANDED.
			abact.expandPlaylist();
		} else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean sameList = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist == null ||
						servicePlaylist.matches(activity.playlist)) 
					sameList = true;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			Playlist aplaylist = Audio41196_PlaylistManager.getCurrentPlaylist();
			if (aplaylist != null) {
				activity.playlist = aplaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				Audio41196.syncServicePlaylist(activity, activity.playlist);
				Audio41196.rebindList(abact, abact.getListView());
				Audio41196.refreshModeIcons(abact);
				if (sameList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
			}
			// The spinner is hidden even when the manager produced no playlist.
			abact.hideProgressAction();
		} else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra(
					"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
			PlaylistStatus playlistStatus = null;
			// A missing or unknown status is ignored, and only ERROR_EXPANDING hides the spinner;
			// other errors leave the screen as it is.
			if (status != null) {
				try {
					playlistStatus = PlaylistStatus.valueOf(status);
				} catch (IllegalArgumentException e) {
					playlistStatus = null;
				}
			}
			if (playlistStatus != null) {
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					abact.hideProgressAction();
					break;
				default:
					break;
				}
			}
		}
	}
}
