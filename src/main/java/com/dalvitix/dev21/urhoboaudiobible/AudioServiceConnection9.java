/*
 * Binds an Audio41200 activity to the AudioService and keeps their playlists consistent. On
 * connect the service and serviceBound are set, and the seek bar and playback UI are refreshed. If
 * the activity holds a playlist, a matching non-empty service playlist replaces it and its
 * adapter's list; a missing or empty one is filled from the activity's. onServiceReady runs after
 * every connect, and disconnect clears only serviceBound.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection9 implements ServiceConnection {
	AudioServiceConnection9(Audio41200 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast chain requires a ServiceBinder that hands back an AudioService.
		this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
		this.activity.serviceBound = true;
		this.activity.refreshSeekBar();
		Audio41200.syncPlaybackUi();
		if (this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
			Audio41200.showPausedState(this.activity);
		}

		PlaylistAdapter adapter;
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist servicePlaylist = this.activity.audioService.getPlaylist();
			// A non-empty service playlist that differs replaces the activity's, with player
			// type 0 and the saved flag.
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				// When the service playlist is non-empty but does not match, nothing is replaced.
				if (this.activity.playlist.matches(servicePlaylist)) {
					this.activity.playlist = servicePlaylist;
					this.activity.audioService.setPlayerType(0);
					AudioService service = this.activity.audioService;
					service.setAutoPlay(Audio41200.getSavedPosition());
					Audio41200.getSavedPosition();
					adapter = (PlaylistAdapter)this.activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				// A missing or empty service playlist is filled from the activity's, with player
				// type 0.
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.setPlayerType(0);
				AudioService service = this.activity.audioService;
				service.setAutoPlay(Audio41200.getSavedPosition());
			}

			Audio41200.getSavedPosition();
			// pendingSync gates restoring play order and then repeat mode.
			if (this.activity.pendingSync) {
				Audio41200.restorePlayOrder(this.activity);
				Audio41200.restoreRepeatMode(this.activity);
			}
		}

		Audio41200.onServiceReady(this.activity);
	}

	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceBound = false;
	}

	final Audio41200 activity;
}
