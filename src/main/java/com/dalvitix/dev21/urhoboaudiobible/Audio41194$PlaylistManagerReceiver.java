/*
 * Applies the playlist manager service's broadcasts to the Audio41194 screen. Loaded and expanded
 * results take the manager's static current playlist, reapply the saved shuffle and repeat modes,
 * and push it into the list and, when allowed, into the audio service. A failed load falls back to
 * expanding, and an expansion ends, successful or failed, by hiding the refresh spinner.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41194$PlaylistManagerReceiver extends
		BroadcastReceiver
{

	final Audio41194 activity;

	public Audio41194$PlaylistManagerReceiver(Audio41194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
		{
			// Computed before activity.playlist is replaced: the service gets the new playlist
			// only if it had none or its playlist matched the old one, so playback of another list
			// is left alone.
			boolean availablePlaylistMatchesCurrent = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().matches(activity.playlist));

			// The modes come from saved preferences rather than from the fetched playlist, so they
			// are set on it after it arrives.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			
			Playlist playlist = Audio41194_PlaylistManager.getCurrentPlaylist();

			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// Only the loaded path writes the playlist back; for the expanded path,
				// expandPlaylist asks the manager to save after expanding.
				activity.savePlaylist();
				
				if (availablePlaylistMatchesCurrent)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}

				activity.refreshSeekBar();
				
				boolean isPlaying = false;

				if (activity.audioService != null)
				{
					isPlaying = activity.isPlayingThisPlaylist();

					// Reloaded while paused on this playlist: progressHelper is restarted as the
					// Paused broadcast would do.
					if (isPlaying
							&& activity.audioService.getPlaybackState() == PlaybackState.Paused)
					{
						if (activity.progressHelper != null)
						{
							activity.progressHelper.start();
						}
					}
				}

			}
		}
		else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
		{
			// When no saved playlist is loaded, the screen falls back to expanding it from the
			// resource arrays.
			activity.expandPlaylist();
		}
		else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
		{
			boolean availablePlaylistMatchesCurrent = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().matches(activity.playlist));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			
			Playlist playlist = null;

			playlist = Audio41194_PlaylistManager.getCurrentPlaylist();

			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (availablePlaylistMatchesCurrent)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
			}

			// Hidden even when no playlist came back, so the spinner does not outlive the request.
			activity.hideRefreshProgress();
		}
		else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
		{
		}
		else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.ERROR"
				.equals(action))
		{
			String statusName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");

			if (statusName != null)
			{
				// valueOf throws on a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING has a reaction.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);

				switch (status)
				{
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				}
			}
		}

	}
}
