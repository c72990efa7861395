package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

/**
 * The runnable for scrolling to a previously saved position in the track info metadata text view.
 *
 */
/*package*/ final class ScrollRunnable204 implements Runnable {
	final Audio41204 audio;
	final ScrollView scrollView;
	
	/*package*/ ScrollRunnable204(final Audio41204 a, final ScrollView s) {
		audio      = a;
		scrollView = s;
	}
	
	/**
	 * Restores the saved vertical offset; the horizontal position is always set to 0.
	 */
	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
