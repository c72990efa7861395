/*
 * Turns seek bar drags on Audio41185 into seeks on the audio service and updates the shown current
 * time.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class AudioSeekListener
	implements SeekBar.OnSeekBarChangeListener
{
	final Audio41185 host;
	
	AudioSeekListener(Audio41185 host) {
		this.host = host;
	}
	
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags count, so progress set from code never triggers a seek.
		if (fromUser && (host.audioService != null)) {
			// When another playlist is playing the seek is skipped, but the time label still
			// follows the thumb.
			if (host.isPlayingThisPlaylist()) host.audioService.seekTo(progress);
			String progressText = TimeFormatter.format(progress);
			host.setCurrentTimeText(progressText);
		}
	}		
	
	public final void onStartTrackingTouch(SeekBar seekBar) { }
	
	public final void onStopTrackingTouch(SeekBar seekBar) { }
}
