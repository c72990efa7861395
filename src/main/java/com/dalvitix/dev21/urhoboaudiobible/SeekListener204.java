package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

/**
 * The listener used to update the position of the audio file being played.
 *
 */
/*package*/ final class SeekListener204 implements SeekBar.OnSeekBarChangeListener {
	final Audio41204 audio;
	
	/*package*/ SeekListener204(final Audio41204 a) {
		audio = a;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act. Progress set in code, as the progress updater does, never triggers
        // a seek.
        if (fromUser && null != audio.audioService) {
        	// Set the position if currently playing or paused.
        	if (audio.isPlayingFromPlaylist()) {
        		audio.audioService.seekTo(progress);
        	}
        	
        	// The label follows the drag even when playback is inactive and no seek happens.
        	audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

	/**
	 * Touch start and stop need no handling, since seeking follows each progress change.
	 */
	@Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    	
    }

	@Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    	
    }
}
