package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

/**
 * The runnable for toggling the visibility of the time label.
 *
 */
/*package*/ final class BlinkRunnable203 implements Runnable {
	final Audio41203 audio;

	/*package*/ BlinkRunnable203(final Audio41203 a) {
		audio = a;
	}
	
	/**
	 * Applies the current flag and then flips it, so runs alternate visible and invisible. Does
	 * nothing while the view is null.
	 */
	@Override
	public final void run() {
		if (null != audio.timeCurrentView) {
			if (audio.playlistLoaded) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audio.playlistLoaded = !audio.playlistLoaded;
		}
	}
}
