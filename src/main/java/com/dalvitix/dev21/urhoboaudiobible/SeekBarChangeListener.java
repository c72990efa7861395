package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio41193 audio;
	
	SeekBarChangeListener(Audio41193 audio) {
		this.audio = audio;
	}
	
	/**
	 * Progress set from code arrives with fromUser false, so refreshes never loop back into a
	 * seek. The label follows the slider even when this playlist is not playing.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
    	// If the user has moved the slider
    	if ((fromUser) && (audio.audioService != null)) {
        	// And we are playing/paused our list
    		if (audio.isPlayingPlaylist()) {
        		// Seek to the new position
    			audio.audioService.seekTo(progress);
    		}
    		
    		// Update the TextView according to the slider's new position
    		audio.setCurrentTime(TimeFormatter.format(progress));
    	}
    }

	@Override
	public void onStartTrackingTouch(SeekBar seekBarView) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBarView) {
	
	}
}
