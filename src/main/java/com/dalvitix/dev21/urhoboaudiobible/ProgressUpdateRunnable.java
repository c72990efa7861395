/*
 * Copies the audio service's position to the host's seek bar and time text, and while audio plays
 * reposts itself one second later, forming a refresh loop.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class ProgressUpdateRunnable
	implements Runnable
{
	final Audio41186 host;
	
	ProgressUpdateRunnable(Audio41186 host) {
		this.host = host;
	}
	
	public final void run() {
		if (host.audioService == null) return;
		
		if (host.seekBar == null) {
			Audio41186.logPlaybackState();
			return;
		}
		
		int position = host.audioService.getPosition();
		String formattedDuration;
		
		// A position of -1 shows as 0:00 instead of being formatted.
		if (position != -1) {
			host.seekBar.setProgress(position);
			formattedDuration = TimeFormatter.format(position);
			host.updateDurationView(formattedDuration);		
		}
		else {
			host.seekBar.setProgress(position);
			formattedDuration = "0:00";
			host.updateDurationView(formattedDuration);
		}
		
		// Stops rescheduling once playback stops; something else must post it again to resume.
		if (host.audioService.isPlaying()) {
			host.seekBar.postDelayed(
				host.progressUpdater,
				1000L
			);
		}
	}
}
