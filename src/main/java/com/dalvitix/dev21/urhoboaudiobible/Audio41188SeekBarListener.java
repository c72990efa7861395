/*
 * Handles seek bar changes for Audio41188; only changes made by the user act, and only while
 * audioService is set.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class Audio41188SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio41188 audio;

	Audio41188SeekBarListener(Audio41188 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (audio.audioService != null) {
				// The service seeks only when isPlayingFromPlaylist() is true, but the time label
				// follows the thumb in either case.
				if (audio.isPlayingFromPlaylist() == true) {
					audio.audioService.seekTo(progress);
				}
				Audio41188.setTimeText(audio, TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
