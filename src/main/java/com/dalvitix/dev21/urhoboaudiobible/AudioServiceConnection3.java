/*
 * Binds Audio41186 to the audio service and reconciles its playlist with the service's. A
 * non-empty service playlist that matches this one replaces the screen's instance and is handed to
 * the list adapter; an empty or missing service playlist is replaced by the screen's own.
 * Auto-play starts after this, and controls are refreshed last whatever the playlist state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3
	implements ServiceConnection
{
	final Audio41186 host;

	AudioServiceConnection3(Audio41186 host) {
		this.host = host;
	}

    public final void onServiceConnected(ComponentName name, IBinder service) {
		host.audioService = (AudioService) ((ServiceBinder) service).getService();
		host.isAudioServiceBound = true;
		host.onServiceReady();
		Audio41186.logPlaybackState();

		// restore playback button
		if (host.audioService.getPlaybackState() == PlaybackState.Paused) {
			// Only a paused state changes the button here; other states rely on updateControls
			// below.
			host.showPausedState();
		}

		if ((host.playlist != null) && (host.audioService != null)) {
			final Playlist playlist = host.audioService.getPlaylist();

			if ((playlist != null) && (playlist.size() != 0)) {
				// A non-empty service playlist that does not match is left alone, and the screen
				// keeps its own playlist.
				if (host.playlist.matches(playlist)) {
					// Adopting the service's instance makes the screen, adapter and service share
					// one playlist object.
					host.playlist = playlist;
					host.audioService.setPlayerType(0);
					host.audioService.setAutoPlay(Audio41186.getPlaylistTag());
					Audio41186.getPlaylistTag();
					final PlaylistAdapter adapter = (PlaylistAdapter) host.getListAdapter();

					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			}
			else {
				// The service holds no tracks, so it gets this playlist, with player type 0.
				host.audioService.setPlaylist(host.playlist);
				host.audioService.setPlayerType(0);
				host.audioService.setAutoPlay(Audio41186.getPlaylistTag());
			}

			Audio41186.getPlaylistTag();

			// Auto-play runs only after the playlist is settled, so it works on the reconciled
			// playlist.
			if (host.autoPlay) {
				host.prepareAutoPlay();
				host.startAutoPlay();
			}
		}

		// Runs even when the screen has no playlist, so controls reflect the newly bound service.
		host.updateControls();
	}

	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag changes; audioService keeps its last reference after disconnect.
		host.isAudioServiceBound = false;
	}
}
