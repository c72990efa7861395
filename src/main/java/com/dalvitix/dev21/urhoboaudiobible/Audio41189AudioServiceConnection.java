/*
 * Connects Audio41189 to the bound AudioService. On connect it stores the service, refreshes the
 * controls and resumes a player found paused. It then reconciles the activity's playlist with the
 * service's playlist, optionally reapplies repeat and play order, and finally refreshes the whole
 * screen.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41189AudioServiceConnection implements ServiceConnection {
	final Audio41189 audio;

	Audio41189AudioServiceConnection(Audio41189 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		audio.audioServiceBound = true;
		audio.onAudioServiceBound();
		Audio41189.refreshControls();
		if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
			Audio41189.resumePlayback(audio);
		}
		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist playlist = audio.audioService.getPlaylist();
			// A service with no playlist, or an empty one, takes ours, with player type 0.
			if ((playlist == null) || (playlist.size() == 0)) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.setPlayerType(0);
				audio.audioService.setAutoPlay(Audio41189.getPlaylistIndex());
			} else if (audio.playlist.matches(playlist)) {
				audio.playlist = playlist;
				audio.audioService.setPlayerType(0);
				audio.audioService.setAutoPlay(Audio41189.getPlaylistIndex());
				Audio41189.getPlaylistIndex();
				PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			Audio41189.getPlaylistIndex();
			// Repeat and play order are pushed to the service only when applyModesOnConnect is set
			// and the activity has a playlist.
			if (audio.applyModesOnConnect) {
				Audio41189.applyRepeat(audio);
				Audio41189.applyPlayOrder(audio);
			}
		}
		Audio41189.refreshAll(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		audio.audioServiceBound = false;
	}

}
