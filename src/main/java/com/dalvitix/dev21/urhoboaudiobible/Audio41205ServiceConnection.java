/*
 * On connect it stores the service, marks it bound, calls initPlayerState, calls refreshPlayer
 * when the service is paused and ends with refreshControls. In between it reconciles playlists: a
 * non-empty service playlist that matches the activity's replaces the activity's instance and the
 * adapter's list, while a null or empty one receives the activity's playlist; a non-matching one
 * is left alone. Disconnect only clears the bound flag.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41205ServiceConnection implements ServiceConnection
{
	final Audio41205 activity;
	
	Audio41205ServiceConnection(Audio41205 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.audioServiceBound = true;
		activity.initPlayerState();

		if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
		{
			activity.refreshPlayer();
		}

		if ((activity.playlist != null) && (activity.audioService != null))
		{
			Playlist current = activity.audioService.getPlaylist();

			if ((current != null) && ( current.size() != 0 ))
			{
				if (activity.playlist.matches(current))
				{
					activity.playlist = current;
					activity.audioService.setPlayerType(0);
					activity.audioService.setAutoPlay(Audio41205.TAG);

					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(current);
					}
				}
			}
			else
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.setPlayerType(0);
				activity.audioService.setAutoPlay(Audio41205.TAG);
			}

			// The lock-screen refreshes run only when the activity has a playlist.
			if (activity.lockScreenMode)
			{
				activity.refreshLockScreenPlayer();
				activity.refreshLockScreenSwitcher();
			}
		}

		activity.refreshControls();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		activity.audioServiceBound = false;
	}
}
