/*
 * Toggles blinkingView between View.VISIBLE (0) and View.INVISIBLE (4) on each run and then flips
 * blinkVisible; does nothing while blinkingView is null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41189BlinkRunnable implements Runnable {
	final Audio41189 audio;

	Audio41189BlinkRunnable(Audio41189 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.blinkingView != null) {
			if (audio.blinkVisible) {
				audio.blinkingView.setVisibility(0);
			} else {
				audio.blinkingView.setVisibility(4);
			}
			audio.blinkVisible = (audio.blinkVisible ? false : true);
		}
	}

}
