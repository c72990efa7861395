/*
 * Binds the audio service to the activity through Audio41184's static helpers. It stores the
 * service, marks it connected, refreshes the seek bar and playback views, and shows the paused
 * state if needed. It then reconciles playlists: an empty service adopts the activity's playlist,
 * and a matching one replaces the activity's copy and the adapter's. onServiceReady runs last.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41184ServiceConnection implements ServiceConnection
{
	final Audio41184 activity;

	Audio41184ServiceConnection(Audio41184 a)
	{
		activity = a;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.isServiceConnected = true;
		activity.refreshSeekBar();
		Audio41184.refreshPlaybackViews();
		if(activity.audioService.getPlaybackState() == PlaybackState.Paused)
			Audio41184.showPausedState(activity);
		// Without a playlist on the activity, no reconciliation happens, but onServiceReady still
		// runs.
		if(activity.playlist != null && activity.audioService != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// An empty service adopts this screen's playlist, with player type 0 and the saved
			// flag.
			if(servicePlaylist == null || servicePlaylist.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.setPlayerType(0);
				activity.audioService.setAutoPlay(Audio41184.getSavedPlayOrder());
			}
			else if(activity.playlist.matches(servicePlaylist))
			{
				// The activity and its adapter adopt the service's instance, so both share the
				// same items afterwards.
				activity.playlist = servicePlaylist;
				activity.audioService.setPlayerType(0);
				activity.audioService.setAutoPlay(Audio41184.getSavedPlayOrder());
				Audio41184.getSavedPlayOrder();
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
				if(playlistAdapter != null)
					playlistAdapter.setPlaylist(servicePlaylist);
			}
			Audio41184.getSavedPlayOrder();
			// Modes are applied only while a sync is pending, after the playlist choice is made.
			if(activity.playlistSyncPending)
			{
				Audio41184.applyPlaylistMode(activity);
				Audio41184.applyRepeatMode(activity);
			}
		}
		Audio41184.onServiceReady(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Only the flag is cleared; the service reference is kept.
		activity.isServiceConnected = false;
	}
}
