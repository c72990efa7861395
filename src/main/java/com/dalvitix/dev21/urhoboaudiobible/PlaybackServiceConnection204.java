/*
 * Binds the playback service to an Audio41204 activity and matches its playlist with the
 * service's. Once the service is stored and bound is set, the seek bar and playback state are
 * refreshed. The activity adopts a nonempty matching service playlist, or gives its own playlist
 * to a service whose playlist is null or empty. A pending autoplay sync runs next, and the bound
 * callback runs last in every case.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A simple class to handle binding the audio service to the activity.
 *
 */
/*package*/ final class PlaybackServiceConnection204 implements ServiceConnection {
	final Audio41204 audio;
	
	/*package*/ PlaybackServiceConnection204(final Audio41204 a) {
		audio = a;
	}
	
	@Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
    	// Get the service.
    	audio.audioService = (AudioService) ((ServiceBinder) service).getService();
    	audio.bound = true;
    	audio.updateSeekBar();
        Audio41204.refreshPlaybackState();
        // A paused service is reported at once so the activity shows the paused state after
        // binding.
        if (audio.audioService.getPlaybackState() == PlaybackState.Paused) Audio41204.onPlaybackPaused(audio);
        
        if (null != audio.playlist && null != audio.audioService) {
        	Playlist playlist = audio.audioService.getPlaylist();
        	if (null != playlist && playlist.size() != 0) {
        		// A nonempty but non-matching service playlist leaves both playlists unchanged.
        		if (audio.playlist.matches(playlist)) {
        			// Taking the service's instance lets the activity, adapter and service share
        			// one playlist object.
        			audio.playlist = playlist;
        			audio.audioService.setPlayerType(0);
            		audio.audioService.setAutoPlay(Audio41204.currentListPosition());
            		Audio41204.currentListPosition();
            		PlaylistAdapter listAdapter = (PlaylistAdapter) audio.getListAdapter();
            		if (null != listAdapter) listAdapter.setPlaylist(playlist);
            	}
        	} else {
        		// Covers both a null and an empty service playlist.
        		audio.audioService.setPlaylist(audio.playlist);
        		audio.audioService.setPlayerType(0);
        		audio.audioService.setAutoPlay(Audio41204.currentListPosition());
        	}

        	Audio41204.currentListPosition();
			
			// When autoPlayPending is set, syncPlaylistState runs before finishPlaylistSync.
			if (audio.autoPlayPending) {
				Audio41204.syncPlaylistState(audio);
				Audio41204.finishPlaylistSync(audio);
			}
        }

        // Called whether or not the activity has a playlist.
        Audio41204.onPlaybackServiceBound(audio);
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
    	// Only the flag changes; audioService still holds the old service.
    	audio.bound = false;
    }
}
