/*
 * Refreshes the Audio41194 seek bar and time text from the service position, then reposts
 * positionUpdater after 1000 ms while playing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class ProgressUpdateTask implements Runnable {
	private final Audio41194 audio;

	ProgressUpdateTask(Audio41194 audio) {
		this.audio = audio;
	}
	
   	@Override
	public void run() {
   		// Wait until we bound to our AudioService before doing anything
       	if (audio.audioService != null) {	
       		if (audio.seekBar != null) {
	       		// Update the time
		       	int audioPosition = audio.audioService.getPosition();
		       	
		       	// Refresh the slider
		       	if (audioPosition != -1) {
		       		audio.seekBar.setProgress(audioPosition);		        
		        	audio.setCurrentTime(TimeFormatter.format(audioPosition));
		       	} else {
		       		// A position of -1 is still written to the seek bar, but the text shows 0:00
		       		// instead of a formatted time.
		       		audio.seekBar.setProgress(audioPosition);
		       		audio.setCurrentTime("0:00");		       		
		       	}

		       	// Schedule another refresh
		       	if (audio.audioService.isPlaying()) {
		       		audio.seekBar.postDelayed(audio.positionUpdater, 1000L);
		       	}
       		} else {
       			// Without a seek bar the refresh is handed to updateProgress.
       			Audio41194.updateProgress();
       		}
       	}
	}

}
