/*
 * Refreshes the Audio41199 seek bar and time label from the player's position, and reposts
 * progressRunnable one second later while playback continues.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class SeekUpdateRunnable implements Runnable {
	SeekUpdateRunnable(Audio41199 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (this.activity.audioService != null) {
			if (this.activity.seekBar == null) {
				Audio41199.syncPlaybackUi();
			} else {
				int progress = this.activity.audioService.getPosition();
				// -1 means no position: the bar gets -1 and the label shows 0:00.
				if (progress != -1) {
					this.activity.seekBar.setProgress(progress);
					this.activity.setCurrentTime(TimeFormatter.format(progress));
				} else {
					this.activity.seekBar.setProgress(progress);
					this.activity.setCurrentTime("0:00");
				}

				// Once the player stops or pauses, no repost is made and the cycle ends.
				if (this.activity.audioService.isPlaying()) {
					this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000L);
				}
			}
		}

	}

	final Audio41199 activity;
}
