/*
 * Seek bar listener for Audio41198 that seeks the player when the user moves the thumb.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class SeekBarListener5 implements SeekBar.OnSeekBarChangeListener {
	SeekBarListener5(Audio41198 activity) {
		this.activity = activity;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores changes made by code and any change while no service is bound.
		if (fromUser && this.activity.mAudioService != null) {
			if (this.activity.isPlayingPlaylist()) {
				this.activity.mAudioService.seekTo(progress);
			}

			// The time label updates whether or not the seek ran.
			this.activity.setCurrentTime(TimeFormatter.format(progress));
		}

	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

	final Audio41198 activity;
}
