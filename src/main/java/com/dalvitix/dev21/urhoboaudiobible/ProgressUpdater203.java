/*
 * Updates the seek bar and time label from the service's position, then reposts itself after 1000
 * ms while the service is playing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * The progress update runnable.
 *
 */
/*package*/ final class ProgressUpdater203 implements Runnable {
	final Audio41203 audio;
	
	/*package*/ ProgressUpdater203(final Audio41203 a) {
		audio = a;
	}
	
	@Override
	public final void run() {
		if (null != audio.audioService) {
			if (null != audio.seekBar) {
				final int current = audio.audioService.getPosition();
				
				// A position of -1 still sets the progress to -1, but the label shows "0:00".
				if (current != -1) {
					audio.seekBar.setProgress(current);
					audio.setCurrentTime(TimeFormatter.format(current));
				} else {
					audio.seekBar.setProgress(current);
					audio.setCurrentTime("0:00");
				}
				
				// Without this repost the updates stop once playback ends.
				if (audio.audioService.isPlaying()) audio.seekBar.postDelayed(audio.progressUpdater, 1000);
			} else {
				// With no seek bar, the playback state is refreshed instead.
				Audio41203.refreshPlaybackState();
			}
		}
	}
}
