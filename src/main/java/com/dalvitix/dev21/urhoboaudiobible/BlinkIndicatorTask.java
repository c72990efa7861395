/*
 * Each run flips the current-time view between visible and invisible, using dataLoaded as the
 * blink phase, and does nothing while that view is null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class BlinkIndicatorTask implements Runnable {
	private final Audio41194 audio;
	
	BlinkIndicatorTask(Audio41194 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		if (audio.timeCurrent != null) {
			if (audio.dataLoaded) {
				audio.timeCurrent.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrent.setVisibility(View.INVISIBLE);
            }
			
			audio.dataLoaded = !audio.dataLoaded;
        }
	}
}
