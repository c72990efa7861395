/*
 * Binds the audio service to the activity. It stores the service, marks it connected, refreshes
 * the seek bar and now-playing views, and shows the paused state if needed. It then reconciles
 * playlists: an empty service takes the activity's playlist, and a matching one replaces the
 * activity's copy and the adapter's. onServiceReady runs last in every case.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41183ServiceConnection implements ServiceConnection
{
	final Audio41183 activity;
	
	Audio41183ServiceConnection(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.isServiceConnected = true;
		activity.refreshSeekBar();
		activity.refreshNowPlaying();
		if(activity.audioService.getPlaybackState() == PlaybackState.Paused)
			activity.showPausedState();
		if(activity.currentPlaylist != null)
		{
			if(activity.audioService != null)
			{
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// An empty service adopts this screen's playlist, with player type 0 and the
				// saved flag.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					activity.audioService.setPlaylist(activity.currentPlaylist);
					activity.audioService.setPlayerType(0);
					activity.audioService.setAutoPlay(activity.getSavedPosition());
				}
				else if(activity.currentPlaylist.matches(servicePlaylist))
				{
					// The activity and its adapter switch to the service's instance, so both share
					// the service's items from here on.
					activity.currentPlaylist = servicePlaylist;
					activity.audioService.setPlayerType(0);
					activity.audioService.setAutoPlay(activity.getSavedPosition());
					activity.getSavedPosition();
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
					if(playlistAdapter != null)
						playlistAdapter.setPlaylist(servicePlaylist);
				}
				activity.getSavedPosition();
				// Playlist and repeat modes are applied only when a sync is pending, and only
				// after the playlist is settled.
				if(activity.playlistSyncPending)
				{
					activity.applyPlaylistMode();
					activity.applyRepeatMode();
				}
			}
		}
		activity.onServiceReady();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Only the flag is cleared; the audioService reference stays set.
		activity.isServiceConnected = false;
	}
}
