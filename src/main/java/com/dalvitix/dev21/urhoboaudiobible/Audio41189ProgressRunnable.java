/*
 * Copies the service's playback position into the seek bar and the time label, and reschedules
 * itself while playback continues.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41189ProgressRunnable implements Runnable {
	final Audio41189 audio;

	Audio41189ProgressRunnable(Audio41189 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int position = audio.audioService.getPosition();
				// A position of -1 is still written to the bar, but the label shows 0:00.
				if (position != -1) {
					audio.seekBar.setProgress(position);
					Audio41189.setTimeText(audio, TimeFormatter.format(position));
				} else {
					audio.seekBar.setProgress(position);
					Audio41189.setTimeText(audio, "0:00");
				}
				if (audio.audioService.isPlaying() == true) {
					// Reposts progressUpdater after 1000 ms only while playing, so the updates
					// stop by themselves once playback halts.
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
				}
			} else {
				Audio41189.refreshControls();
			}
		}
	}

}
