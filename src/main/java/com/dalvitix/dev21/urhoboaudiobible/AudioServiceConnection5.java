package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * Binds the audio service and reconciles its playlist with the one on screen.
 */
final class AudioServiceConnection5 implements ServiceConnection  {
	private final Audio41194 audio;

	AudioServiceConnection5(Audio41194 audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
       	ServiceBinder serviceBinder = (ServiceBinder) service;
       	audio.audioService = (AudioService) serviceBinder.getService();
       	audio.serviceConnected = true;      	      
       	
       	audio.refreshSeekBar();

       	Audio41194.updateProgress();
       	
       	// Update if paused
       	if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
       		Audio41194.showPausedState(this.audio);
       	}

       	// If we have a playlist and an AudioService
       	if (audio.playlist != null && audio.audioService != null) {
       		// Get the stored Playlist (if it exists)
           	Playlist storedPlaylist = audio.audioService.getPlaylist();        	
           	// A non-empty service playlist wins. If it differs, the screen adopts it, player
           	// type 0 and the stored flag are set, and the adapter is repointed.
           	if (storedPlaylist != null && storedPlaylist.size() != 0) {       		
	           	// The stored playlist may actually be different than what is
	           	// presented on the screen. Therefore, it's important to refresh
	           	// the display of the list in such a situation.
	           	if (audio.playlist.matches(storedPlaylist)) {
	           		audio.playlist = storedPlaylist;
	           		
	           		// Player type 0
	           		audio.audioService.setPlayerType(0);
	        		audio.audioService.setAutoPlay(Audio41194.getStoredPosition());	        			        		
	           		
	        		Audio41194.getStoredPosition();	        		
	        		
	           		// Update the list if necessary
	        		ListAdapter adapter = audio.getListAdapter();
	        		if (adapter != null) {
	        			((PlaylistAdapter) adapter).setPlaylist(storedPlaylist);	        		
	        		}
	        	}        		
	           	
           	// If the service playlist is missing or empty
           	} else {	           		
           		// Then, connect the two
       			audio.audioService.setPlaylist(audio.playlist);
    			// A missing or empty service playlist is given ours, also with player type 0.
    			audio.audioService.setPlayerType(0);
        		audio.audioService.setAutoPlay(Audio41194.getStoredPosition());
           	}
       		
   			Audio41194.getStoredPosition();
   			
           	// If the user already selected an item before the ServiceConnection was actually complete
           	if (audio.selectionPending) {
       			// A selection made before binding finished is replayed only now, after the
       			// playlists agree.
       			Audio41194.resumeSelection(this.audio);
       			Audio41194.completeSelection(this.audio);
           	}
       	}       		       	
       	
 		// Runs on every connect, even without a playlist.
 		Audio41194.finishServiceConnect(this.audio);   
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		audio.serviceConnected = false;
	}
}
